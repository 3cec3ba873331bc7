/*
 * The context is ignored; only the section id is kept, for the log.
 */
package com.leadbolt;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Leadbolt's ad SDK, which can't be had here. It only logs each push (notification)
 * and icon ad asked for, with the section id it was made with.
 */
public class AdController
{
    private final String sectionId;

    public AdController(Context context, String sectionId)
    {
        this.sectionId = sectionId;
    }

    public void loadNotification()
    {
        Log.i("Leadbolt", "push ad " + sectionId);
    }

    public void loadIcon()
    {
        Log.i("Leadbolt", "icon ad " + sectionId);
    }
}
