/*
 * Finds the ad server's base address in the manifest meta-data, opens connections under it, reads
 * answers as UTF-8 text and URL-encodes values. sendZaldarenInfo builds a form body from the
 * package, app version, device model, Android release and the location that LocationUtil holds,
 * then posts it to info.
 */
package com.zaldaren.adhandler.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.zaldaren.adhandler.AdHandlerData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the ad server, whose address the app ships as the manifest meta-data SERVER_URL.
 */
public class AdHandlerUtils
{
    public static final String SERVER_URL = "com.zaldaren.adhandler.SERVER_URL";

    /**
     * Opens a connection to the given path and query under the ad server's address.
     */
    public static HttpURLConnection open(Context context, String path) throws IOException
    {
        try
        {
            // The meta-data string is joined to the path with nothing between, so it must end with
            // whatever separator the path needs.
            String server = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(SERVER_URL);
            // openConnection does not connect yet, so callers can still set headers.
            return (HttpURLConnection) new URL(server + path).openConnection();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Wrapped so callers need only catch IOException.
            throw new IOException(e);
        }
    }

    /**
     * Reads the whole answer. Throws when the server answers with an error status.
     */
    public static String read(HttpURLConnection connection) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try
        {
            byte[] buffer = new byte[4096];
            // Appends each chunk until read stops returning bytes; the finally block closes the
            // stream even when reading fails.
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
        }
        finally
        {
            in.close();
        }
        return out.toString("UTF-8");
    }

    public static String encode(String value) throws IOException
    {
        // String.valueOf turns a null value into the text null.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Posts the app's and device's info, with the last known location when there is one.
     */
    public static void sendZaldarenInfo(Context context)
    {
        if (context == null)
        {
            return;
        }
        try
        {
            StringBuilder body = new StringBuilder()
                .append("package=").append(encode(context.getPackageName()))
                .append("&version=").append(encode(AdHandlerData.getAppVersion(context)))
                .append("&model=").append(encode(Build.MODEL))
                .append("&android=").append(encode(Build.VERSION.RELEASE));
            // A location exists only after LocationUtil.init has found one, and otherwise lat and
            // lon are left out; as numbers they need no encoding.
            Location location = LocationUtil.getLocation();
            if (location != null)
            {
                body.append("&lat=").append(location.getLatitude()).append("&lon=").append(location.getLongitude());
            }
            HttpURLConnection connection = open(context, "info");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Asking for the response code sends the request and waits for the answer.
            Log.i("main", "Info posted: " + connection.getResponseCode());
        }
        catch (IOException e)
        {
            Log.e("main", "Cannot post info", e);
        }
    }
}
