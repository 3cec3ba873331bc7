/*
 * Base for interstitial adapters: it holds the network and the handler that subclasses report to
 * through report, and it declares the prepare and show steps.
 */
package com.zaldaren.adhandler.adapters;

import android.os.Handler;

import com.zaldaren.adhandler.obj.Adnetwork;

/**
 * One interstitial network's adapter. It reports to the handler with AdHandlerData's message
 * types.
 */
public abstract class AdHandlerAdapter
{
    protected final Adnetwork network;
    protected final Handler handler;

    public AdHandlerAdapter(Adnetwork network, Handler handler)
    {
        this.network = network;
        this.handler = handler;
    }

    protected void report(int what)
    {
        // With no handler the message is dropped.
        if (handler != null)
        {
            handler.sendEmptyMessage(what);
        }
    }

    public abstract void prepareInterstitialAd();

    public abstract void showInterstitialAd();
}
