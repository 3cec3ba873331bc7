/*
 * The image comes from a static id set beforehand, not from the params. Only the name, description
 * and link params are shown; any other parameter, such as picture, is not.
 */
package com.facebook.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the Facebook SDK's dialog: shows the post's image, name, description and link.
 * Share calls onComplete with the values posted; closing it otherwise calls onCancel.
 */
public class FbDialog extends Dialog
{
    private static int crossImageId = 0;

    public static void setCrossImageIdForMarmaladeBuilder(int id)
    {
        crossImageId = id;
    }

    public FbDialog(Context context, String action, final Bundle params, final Facebook.DialogListener listener)
    {
        super(context);
        setTitle("Facebook " + action);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(context);
        image.setImageResource(crossImageId);
        layout.addView(image);
        for (String key : new String[] {"name", "description", "link"})
        {
            TextView text = new TextView(context);
            text.setText(params.getString(key));
            layout.addView(text);
        }
        Button share = new Button(context);
        share.setText("Share");
        share.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
                listener.onComplete(new Bundle(params));
            }
        });
        layout.addView(share);
        setContentView(layout);
        setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                listener.onCancel();
            }
        });
    }
}
