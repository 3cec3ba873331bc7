/*
 * Builds the config request from the account name, banner size, version, age and gender, and sends
 * it with an optional user agent. It swaps in the parsed banner networks, interstitial networks
 * and Extra together. Callers look networks up by id, and a rollover cursor hands out the
 * interstitials in order until it is reset. prepareInterstitialAd turns a network into an adapter
 * and stores it in AdHandlerData, or sends a failure message when there is none.
 */
package com.zaldaren.adhandler;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zaldaren.adhandler.adapters.AdHandlerAdapter;
import com.zaldaren.adhandler.adapters.LeadboltAdapter;
import com.zaldaren.adhandler.obj.Adnetwork;
import com.zaldaren.adhandler.obj.Extra;
import com.zaldaren.adhandler.obj.Gender;
import com.zaldaren.adhandler.util.AdHandlerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches one account's config from the ad server and holds its banner and interstitial networks.
 */
public class AdHandlerManager
{
    private final WeakReference<Context> contextReference;
    private final int bannerWidth;
    private final int bannerHeight;
    private String name;
    private String version;
    private String userAgent;
    private int age;
    private Gender gender = Gender.UNKNOWN;

    /**
     * Volatile, so a thread reading after a fetch sees the newly swapped value rather than a stale
     * one.
     */
    private volatile Extra extra = null;
    private volatile List<Adnetwork> networks = new ArrayList<Adnetwork>();
    private volatile List<Adnetwork> interNetworks = new ArrayList<Adnetwork>();
    /**
     * Index of the next interstitial to hand out; a new fetch does not reset it.
     */
    private int rollover = 0;

    public AdHandlerManager(WeakReference<Context> context, String name, int bannerWidth, int bannerHeight, String version)
    {
        this.contextReference = context;
        this.name = name;
        this.bannerWidth = bannerWidth;
        this.bannerHeight = bannerHeight;
        this.version = version;
    }

    /**
     * Asks the server for the account's config. On any failure the Extra stays as it was, null
     * until a fetch has succeeded.
     */
    public void fetchConfig()
    {
        // The context is held weakly, so once it is gone the fetch is skipped and nothing changes.
        Context context = contextReference.get();
        if (context == null)
        {
            return;
        }
        try
        {
            // A blocking network call, so it belongs off the main thread. Example: account demo,
            // 320 by 50, version 1.0, age 0 and unknown gender give
            // config?account=demo&width=320&height=50&version=1.0&age=0&gender=UNKNOWN, with the
            // enum sent by its name.
            HttpURLConnection connection = AdHandlerUtils.open(context, "config?account=" + AdHandlerUtils.encode(name)
                + "&width=" + bannerWidth + "&height=" + bannerHeight + "&version=" + AdHandlerUtils.encode(version)
                + "&age=" + age + "&gender=" + gender);
            // Set before read, which connects, because request headers can't be changed once
            // connected.
            if (userAgent != null)
            {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            JSONObject config = new JSONObject(AdHandlerUtils.read(connection));
            // Parsed whole before anything is kept, so a config that fails halfway changes nothing.
            List<Adnetwork> banners = parseNetworks(config.getJSONArray("networks"));
            // Every key is required: a missing networks, interstitials or extra entry throws
            // JSONException and leaves all three fields as they were.
            List<Adnetwork> inters = parseNetworks(config.getJSONArray("interstitials"));
            JSONObject e = config.getJSONObject("extra");
            Extra parsed = new Extra(e.getInt("refresh"), e.getString("text"), e.getString("link"));
            networks = banners;
            interNetworks = inters;
            extra = parsed;
        }
        catch (IOException | JSONException e)
        {
            Log.e("main", "Cannot fetch config for " + name, e);
        }
    }

    /**
     * Keeps the array's order, which sets the rollover's order; each entry needs an int id and a
     * string param1.
     */
    private static List<Adnetwork> parseNetworks(JSONArray array) throws JSONException
    {
        List<Adnetwork> list = new ArrayList<Adnetwork>();
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject net = array.getJSONObject(i);
            list.add(new Adnetwork(net.getInt("id"), net.getString("param1")));
        }
        return list;
    }

    /**
     * Linear search; with duplicate ids the first wins, and null means no match.
     */
    private static Adnetwork findById(List<Adnetwork> list, int id)
    {
        for (Adnetwork net : list)
        {
            if (net.id == id)
            {
                return net;
            }
        }
        return null;
    }

    public Extra getExtra()
    {
        return extra;
    }

    public Adnetwork getNetworkById(int id)
    {
        return findById(networks, id);
    }

    public Adnetwork getInterNetworkById(int id)
    {
        return findById(interNetworks, id);
    }

    public int getFirstInterNetworkID()
    {
        // Read once into a local so the empty check and get use the same list even if a fetch
        // swaps it; 0 means none.
        List<Adnetwork> list = interNetworks;
        return list.isEmpty() ? 0 : list.get(0).id;
    }

    public void resetInterstitialRollover()
    {
        rollover = 0;
    }

    /**
     * The interstitial networks in the config's order, one each call, then null.
     */
    public Adnetwork getInterstitialRollover()
    {
        List<Adnetwork> list = interNetworks;
        // Example: with networks 121 then 7, calls return 121, then 7, then null until
        // resetInterstitialRollover.
        return rollover < list.size() ? list.get(rollover++) : null;
    }

    /**
     * The network's adapter, or null for a network that has none.
     */
    public AdHandlerAdapter getInterstitialAdapter(WeakReference<Activity> activity, Adnetwork network, Handler handler)
    {
        if (network.id == LeadboltAdapter.NETWORK_ID)
        {
            return new LeadboltAdapter(network, handler);
        }
        return null;
    }

    public void prepareInterstitialAd(WeakReference<Activity> activity, Adnetwork network, Handler handler)
    {
        // Stored even when null, so an earlier adapter is always replaced; with no adapter,
        // INTER_AD_FAILED goes to the handler when there is one.
        AdHandlerAdapter adapter = network == null ? null : getInterstitialAdapter(activity, network, handler);
        AdHandlerData.interstitialAdapter = adapter;
        if (adapter != null)
        {
            adapter.prepareInterstitialAd();
        }
        else if (handler != null)
        {
            handler.sendEmptyMessage(AdHandlerData.INTER_AD_FAILED);
        }
    }

    /**
     * The setters only change the next fetchConfig's query or header; a config already fetched
     * stays as it is.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    public void setAge(int age)
    {
        this.age = age;
    }

    public void setGender(Gender gender)
    {
        this.gender = gender;
    }
}
