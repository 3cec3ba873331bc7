/*
 * The context is ignored; only the other five values reach the log.
 */
package com.airpush.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Airpush's ad SDK, which can't be had here. It only logs what it was given.
 */
public class Airpush
{
    public Airpush(Context context, String appId, String apiKey, boolean testMode, boolean enablePush, boolean enableSearch)
    {
        Log.i("Airpush", "appId=" + appId + " apiKey=" + apiKey + " testMode=" + testMode
            + " push=" + enablePush + " search=" + enableSearch);
    }
}
