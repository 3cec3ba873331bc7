/*
 * Immutable value built from the config's extra entry; the banner multiplies refreshInterval by
 * 1000 when it schedules a run.
 */
package com.zaldaren.adhandler.obj;

/**
 * The config's own settings: the banner's refresh interval in seconds, and the text and link that
 * the banner shows beside the game's image.
 */
public class Extra
{
    public final int refreshInterval;
    public final String text;
    public final String link;

    public Extra(int refreshInterval, String text, String link)
    {
        this.refreshInterval = refreshInterval;
        this.text = text;
        this.link = link;
    }
}
