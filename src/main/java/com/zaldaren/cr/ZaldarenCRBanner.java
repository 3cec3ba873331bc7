/*
 * On a new thread, fetches one promotion entry for the app key from the server's cr path and posts
 * it as a notification that opens the entry's link. The singleton holds the context and key, so
 * init must come before showBanner. The notification id is fixed, so each new notification
 * replaces the earlier one.
 */
package com.zaldaren.cr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.zaldaren.adhandler.util.AdHandlerUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Cross-promotion: shows another app, that the ad server names for this app's key, as a
 * notification. It is given the application context, so it shows no view of its own.
 */
public class ZaldarenCRBanner
{
    private static final String TAG = "ZaldarenCRBanner";
    private static final String CHANNEL_ID = "cross_promotion";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Created lazily under the class lock, so concurrent getInstance calls share one object.
     */
    private static ZaldarenCRBanner instance = null;

    private Context context;
    private String appKey;

    public static synchronized ZaldarenCRBanner getInstance()
    {
        if (instance == null)
        {
            instance = new ZaldarenCRBanner();
        }
        return instance;
    }

    public void init(Context context, String appKey)
    {
        this.context = context;
        this.appKey = appKey;
    }

    /**
     * Fetches the key's entry off the main thread, then shows it in place of the one before.
     */
    public void showBanner()
    {
        // Copied before the thread starts, so a later init does not change a fetch already
        // running.
        final Context context = this.context;
        final String appKey = this.appKey;
        new Thread()
        {
            public void run()
            {
                try
                {
                    // The answer must hold name, text and link strings; otherwise JSONException
                    // ends the call with only a log line.
                    JSONObject entry = new JSONObject(AdHandlerUtils.read(AdHandlerUtils.open(context, "cr?key=" + AdHandlerUtils.encode(appKey))));
                    showNotification(context, entry.getString("name"), entry.getString("text"), entry.getString("link"));
                }
                catch (IOException | JSONException e)
                {
                    Log.e(TAG, "No cross-promotion shown for " + appKey, e);
                }
            }
        }.start();
    }

    private static void showNotification(Context context, String name, String text, String link)
    {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Creating a channel that already exists is allowed, so this runs on every call from
            // Android O on.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Cross promotion", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(context);
        }
        // NEW_TASK is needed because the activity is started from a plain context rather than an
        // activity.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required by newer Android, and UPDATE_CURRENT makes the existing
        // request-code-0 intent take the new link.
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
               .setContentTitle(name)
               .setContentText(text)
               .setAutoCancel(true)
               .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        nm.notify(NOTIFICATION_ID, builder.build());
    }
}
