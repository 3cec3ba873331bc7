/*
 * The context is ignored, and displayAd always returns true after showing a plain dialog rather
 * than an ad.
 */
package com.greystripe.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Greystripe's ad SDK, which can't be had here. It logs its initialisation and shows
 * a plain dialog naming the app id as the ad.
 */
public class GSSDK
{
    private final String appId;

    private GSSDK(String appId)
    {
        this.appId = appId;
    }

    public static GSSDK initialize(Context context, String appId)
    {
        Log.i("GSSDK", "initialize " + appId);
        return new GSSDK(appId);
    }

    public boolean displayAd(Activity activity)
    {
        new AlertDialog.Builder(activity)
            .setTitle("Greystripe ad")
            .setMessage(appId)
            .setPositiveButton("Close", null)
            .show();
        return true;
    }
}
