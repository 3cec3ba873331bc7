/*
 * The app id given to the constructor is ignored, unlike the SDK, which keeps it.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK, a sign-in and social service that is not rebuilt here. dialog()
 * shows a plain FbDialog with the post instead of Facebook's web dialog.
 */
public class Facebook
{
    public Facebook(String appId)
    {
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener)
    {
        new FbDialog(context, action, parameters, listener).show();
    }

    public interface DialogListener
    {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
