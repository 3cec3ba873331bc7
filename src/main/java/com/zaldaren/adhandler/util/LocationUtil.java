/*
 * Keeps one static, volatile location, filled from an activity and read by the info post on
 * whichever thread sends it.
 */
package com.zaldaren.adhandler.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * Keeps the device's last known location for the info post.
 */
public class LocationUtil
{
    private static volatile Location location = null;

    /**
     * Keeps the newest last known location of the enabled providers. Does nothing unless a
     * location permission is granted.
     */
    public static void init(Activity activity)
    {
        // Either fine or coarse permission is enough.
        if (activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getProviders(true))
        {
            Location last = lm.getLastKnownLocation(provider);
            // Compared with the stored value too, so a later init never replaces it with an older
            // fix; providers with no fix are skipped.
            if (last != null && (location == null || last.getTime() > location.getTime()))
            {
                location = last;
            }
        }
    }

    /**
     * Null until init finds a fix.
     */
    public static Location getLocation()
    {
        return location;
    }
}
