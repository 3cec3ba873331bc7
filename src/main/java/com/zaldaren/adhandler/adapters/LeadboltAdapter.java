/*
 * Adapter for the network whose id matches NETWORK_ID. Its prepare and show steps only report
 * INTER_AD_LEADBOLT, and showPushAndIconAds later loads the ads with the param1 kept in a static
 * field.
 */
package com.zaldaren.adhandler.adapters;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.leadbolt.AdController;
import com.zaldaren.adhandler.AdHandlerData;
import com.zaldaren.adhandler.obj.Adnetwork;

/**
 * Leadbolt shows push (notification) and icon ads rather than a full-screen ad. Prepared or shown,
 * the adapter sends INTER_AD_LEADBOLT to the handler, whose owner then calls showPushAndIconAds.
 */
public class LeadboltAdapter extends AdHandlerAdapter
{
    /**
     * The manager compares this with Adnetwork.id when it picks an adapter.
     */
    public static final int NETWORK_ID = 121;

    /** The key of the Leadbolt network last prepared. */
    private static volatile String sectionId = null;

    public LeadboltAdapter(Adnetwork network, Handler handler)
    {
        super(network, handler);
        // Set on construction, so the newest adapter's param1 is used by every later
        // showPushAndIconAds call.
        sectionId = network.param1;
    }

    @Override
    public void prepareInterstitialAd()
    {
        report(AdHandlerData.INTER_AD_LEADBOLT);
    }

    @Override
    public void showInterstitialAd()
    {
        report(AdHandlerData.INTER_AD_LEADBOLT);
    }

    public static void showPushAndIconAds(Context context)
    {
        // Nothing can be loaded until some adapter has been built.
        if (sectionId == null)
        {
            Log.e("main", "No Leadbolt network has been prepared");
            return;
        }
        AdController controller = new AdController(context, sectionId);
        controller.loadNotification();
        controller.loadIcon();
    }
}
