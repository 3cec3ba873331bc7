/*
 * Fills a banner of a fixed image and a text view from the shared ad manager's Extra. A Runnable
 * on the main looper checks every second until a config exists. It can hold the first text back
 * one refresh interval, then sets the text, and with auto refresh on it runs again at the Extra's
 * interval. A tap opens the link of the Extra last shown.
 */
package com.zaldaren.adhandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldaren.adhandler.obj.Extra;

/**
 * The banner: the game's image and, once the config has come, its Extra's text. A tap opens the
 * Extra's link.
 */
public class AdHandlerLayout extends LinearLayout
{
    private static final int CONFIG_POLL_MS = 1000;

    /**
     * Bound to the main looper, so the refresh always runs on the UI thread, wherever the layout
     * is built.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView textView;
    private boolean autoRefresh = false;
    private boolean firstAdDelayed = false;
    /**
     * Null until the first text is set, and until then a tap does nothing.
     */
    private Extra shown = null;

    /**
     * Waits for the config, then shows its Extra, at once or one refresh interval later, and again
     * every refresh interval while auto refresh is on.
     */
    private final Runnable refresh = new Runnable()
    {
        public void run()
        {
            Extra extra = AdHandlerData.admanager == null ? null : AdHandlerData.admanager.getExtra();
            if (extra == null)
            {
                handler.postDelayed(this, CONFIG_POLL_MS);
                return;
            }
            if (firstAdDelayed)
            {
                firstAdDelayed = false;
                // Example: a refreshInterval of 30 waits 30000 ms; the long product keeps large
                // intervals from overflowing int.
                handler.postDelayed(this, extra.refreshInterval * 1000L);
                return;
            }
            // Each run takes the manager's current Extra, so a refetched config is shown on the
            // next tick.
            shown = extra;
            textView.setText(extra.text);
            if (autoRefresh)
            {
                handler.postDelayed(this, extra.refreshInterval * 1000L);
            }
        }
    };

    public AdHandlerLayout(Context context, String accountId, int bannerImageId)
    {
        super(context);
        setBackgroundColor(AdHandlerData.getBackgroundColor());
        ImageView image = new ImageView(context);
        image.setImageResource(bannerImageId);
        addView(image);
        textView = new TextView(context);
        textView.setTextColor(AdHandlerData.getTextColor());
        addView(textView);
        setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (shown != null)
                {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shown.link)));
                }
            }
        });
        // Posted, so it runs after the caller's setters.
        handler.post(refresh);
    }

    public void setAutoRefresh(boolean autoRefresh)
    {
        this.autoRefresh = autoRefresh;
    }

    public void setFirstAdDelayed(boolean firstAdDelayed)
    {
        this.firstAdDelayed = firstAdDelayed;
    }
}
