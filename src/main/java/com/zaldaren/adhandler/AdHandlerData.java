/*
 * Holds the static state of the ad SDK and the entry points that drive it. fetchConfig reads the
 * WebView user agent and queues DataInitRunnable on a one-thread scheduler. That task builds the
 * AdHandlerManager once, fetches the config and retries every 20 seconds until an Extra arrives.
 * It then sets isConfigReady and posts CONFIG_READY to the registered listener.
 * prepareInterstitialAd polls that flag on its own thread before handing off to a Handler, so
 * calls that use admanager depend on fetchConfig having run. The banner size helpers derive pixel
 * heights from the shorter screen side, and enableSocialAd loads contact names in the background.
 */
package com.zaldaren.adhandler;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.airpush.android.Airpush;
import com.greystripe.android.sdk.GSSDK;
import com.zaldaren.adhandler.adapters.AdHandlerAdapter;
import com.zaldaren.adhandler.obj.Adnetwork;
import com.zaldaren.adhandler.obj.Contact;
import com.zaldaren.adhandler.obj.Extra;
import com.zaldaren.adhandler.obj.Gender;
import com.zaldaren.adhandler.util.AdHandlerUtils;
import com.zaldaren.adhandler.util.LocationUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/************************************************************************
 * This class handles all interactions between the SDK data and the consumers.
 *
 */
public class AdHandlerData
{

    /**
     * Set through setListener; it receives CONFIG_READY and is handed to the manager for
     * interstitial events.
     */
    private static Handler adHandler = null;
    /**
     * Null until the first DataInitRunnable run creates it; later runs reuse the same instance.
     */
    public static AdHandlerManager admanager = null;
    public static AdHandlerAdapter interstitialAdapter = null;
    private static int bgColor;
    private static int textColor = Color.BLUE;
    private static ConnectivityManager cm;
    private static GSSDK greystripeSDK;
    
    private static String userAgent;
    
    /**
     * volatile because the scheduler thread writes it and the polling thread in
     * prepareInterstitialAd reads it.
     */
    private static volatile boolean isConfigReady = false;
    /**
     * Cleared when a prepare thread starts, and set once the prepare handler has passed a network
     * to the manager.
     */
    private static boolean isFullscreenAdReady = false;
    /**
     * A single worker thread, so config fetches, retries, info posts and contact loads run one at
     * a time in the order they are queued.
     */
    private static final ScheduledExecutorService scheduler =
    	     Executors.newScheduledThreadPool(1);
    
    private static boolean socialAdEnable = false;
    
    //message types
    public static final int INTER_AD_FAILED     = 0x0;
    /**
     * These codes are the what values of messages sent to the listener Handler.
     */
    public static final int INTER_AD_RECEIVED   = 0x01;
    public static final int CONFIG_READY        = 0x02;
    public static final int AD_REQUESTED 		= 0x03;
    public static final int INTER_AD_AIRPUSH    = 0x04;
    public static final int INTER_AD_LEADBOLT    = 0x05;
    
    /**
     * Collects contact names for social ads into two static, size-capped lists. This class never
     * clears them, so a later run only fills the slots still free.
     */
    public static class ContactsInitRunnable  implements Runnable
    {
        private WeakReference<Context> activityReference;

        private static final int MAX_PHOTO_CONTACT = 40; // the number of returned contacts which has photo
        private static final int MAX_NO_PHOTO_CONTACT = 20; //the number of returned contacts which has no photo

        private static final ArrayList<Contact> contactWithPhotoList = new ArrayList<Contact>(MAX_PHOTO_CONTACT);
        private static final ArrayList<Contact> contactWithoutPhotoList = new ArrayList<Contact>(MAX_NO_PHOTO_CONTACT);

        public ContactsInitRunnable(Context activity)
        {
            activityReference = new WeakReference<Context>(activity);
        }

        public void run()
        {
            // Only a weak reference is held; get() returns the context while it is still alive.
            ContentResolver cr = activityReference.get().getContentResolver();
            String whereName = ContactsContract.Data.MIMETYPE + " = ? ";
            String[] whereNameParams = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
            // Reads every structured-name data row sorted by given name, so each list keeps the
            // alphabetically first names that fit.
            Cursor nameCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                                         null,
                                         whereName,
                                         whereNameParams,
                                         ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

            while (nameCursor.moveToNext())
            {
                String firstName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                // Rows without a given name are skipped entirely.
                if (firstName != null)
                {
                    String photoId = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHOTO_ID));
                    String contactId = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));

                    // PHOTO_ID decides the list. Once a list is full, further rows are read but
                    // dropped: with 100 named contacts that all have photos, only the first 40 by
                    // given name are kept.
                    if (photoId != null)
                    {
                        // add the contact which has photo
                        if (contactWithPhotoList.size() < MAX_PHOTO_CONTACT)
                        {
                            Contact contact = new Contact(contactId, photoId, firstName);
                            contactWithPhotoList.add(contact);
                        }
                    }
                    else
                    {
                        // add the contact which has no photo
                        if(contactWithoutPhotoList.size() < MAX_NO_PHOTO_CONTACT)
                        {
                            Contact contact = new Contact(contactId, photoId, firstName);
                            contactWithoutPhotoList.add(contact);
                        }
                    }
                }
            }
            nameCursor.close();
        }
        
        /**
         * First tries the contact's photo stream and then, if that gives nothing, reads the PHOTO
         * blob from the data row with photo_id. Returns null when both attempts fail.
         */
        public static Bitmap loadContactPhoto(ContentResolver cr, long id, long photo_id)
        {   
        	Bitmap photo = null;
            
            // Creates a contact URI for a contact.
        	Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);

        	// Request the contact photo for the contact selected.
        	InputStream input = Contacts.openContactPhotoInputStream(cr, uri);
            if(input != null) 
            {
            	photo = BitmapFactory.decodeStream(input);    
            	// A failure to close is ignored because the bitmap has already been decoded.
            	try { input.close(); } catch (IOException e) { }
            }
            else
            {
            	Log.d("PHOTO","first try failed to load photo");
            	byte[] photoBytes = null;

            	Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photo_id);
            	 
            	Cursor c = cr.query(photoUri, new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);         
            	try {
            	    if (c.moveToFirst())
            	        photoBytes = c.getBlob(0);

            	} catch (Exception e) {
            		Log.d("Exception in loadContactPhoto method", e.toString());
            	} finally {
            	    // Closing in finally keeps the cursor from staying open when reading the blob
            	    // throws.
            	    c.close();
            	}

            	if (photoBytes != null)
            	    photo = BitmapFactory.decodeByteArray(photoBytes,0,photoBytes.length);
            	 else 
            	    Log.d("PHOTO","second try also failed");
            	
            }
             
            return photo;
        }
        
        public static ArrayList<Contact> getContactWithPhotoList()
        {
            return contactWithPhotoList;
        }

        public static ArrayList<Contact> getContactWithoutPhotoList()
        {
            return contactWithoutPhotoList;
        }
    }



    /**
     * Social ads are turned on only when READ_CONTACTS is granted. The contact load is queued with
     * no delay, but it runs only after any tasks already on the scheduler.
     */
    public static void enableSocialAd(Context context)
    {
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
		{
			socialAdEnable = true;
			scheduler.schedule(new ContactsInitRunnable(context), 0, TimeUnit.SECONDS);
		} 
		else
		{
			socialAdEnable = false;
			Log.e("main", "Requires " + Manifest.permission.READ_CONTACTS);
		}
    }

	/**
	 * Clears only the flag; lists that are already loaded stay filled.
	 */
	public static void disableSocialAd()
	{
		socialAdEnable = false;
	}

    /**
     * Background half of fetchConfig. It holds the activity weakly so the queued task does not
     * keep it alive; if the activity is gone, run does nothing.
     */
    private static class DataInitRunnable implements Runnable
    {
        private WeakReference<Activity> activityReference;
        private String shortName;
        private Gender gender;
        private int age;

        public DataInitRunnable(Activity activity, String shortName, Gender gender, int age)
        {
            this.activityReference = new WeakReference<Activity>(activity);
            this.shortName = shortName;
            this.gender = gender;
            this.age = age;
        }

        public void run()
        {
            Log.i("main", "DataInitRunnable THREADING START");
            // Reset so that waiting prepare threads hold off while a refetch is in progress.
            isConfigReady = false;

            Activity act = activityReference.get();
            if (act != null)
            {

                // Only the first run creates the manager. Later fetchConfig calls with a different
                // shortName, gender or age leave it configured with the first values.
                if (admanager == null)
                {
                    admanager = new AdHandlerManager(new WeakReference<Context>(act.getApplicationContext()),
                                                              shortName,
                                                              AdHandlerData.getBannerWidth(act),
                                                              AdHandlerData.getBannerHeight(act),
                                                              AdHandlerData.getAppVersion(act));
                    admanager.setUserAgent(userAgent);
                    admanager.setName(shortName);
                    admanager.setVersion(AdHandlerData.getAppVersion(act));
                    admanager.setAge(age);
                    admanager.setGender(gender);
                }
                // Runs the fetch on this scheduler thread; a null Extra afterwards is taken as a
                // failed fetch.
                admanager.fetchConfig();

                Extra extra = admanager.getExtra();
                // could not fetch config, try again
                if (extra == null)
                {
                    // Requeues this same instance, so retries repeat every 20 seconds until one
                    // succeeds or the activity is collected.
                    scheduler.schedule(this, 20, TimeUnit.SECONDS);
                }

                else
                {
                    admanager.setUserAgent(userAgent);

                    //init greystripe ad network sdk (network id 118)
                    Adnetwork greystripe = admanager.getNetworkById(118);
                    if (greystripe == null)
                    {
                        greystripe = admanager.getInterNetworkById(118);
                    }
                    if (greystripe != null)
                    {
                        greystripeSDK = GSSDK.initialize(act.getApplicationContext(), greystripe.param1);
                    }

                    // The flag is set before the message is sent, so a listener reacting to
                    // CONFIG_READY already sees the ready state.
                    isConfigReady = true;
                    if (adHandler != null)
                    {
                        adHandler.sendEmptyMessage(CONFIG_READY);
                    }
                }
                Log.i("main", "DataInitRunnable THREADING END");
            }

        }
    }

    /**
     * Posts device and app info off the calling thread, holding the context weakly.
     */
    private static class InfoPostRunnable implements Runnable
    {
        private WeakReference<Context> activityReference;

        public InfoPostRunnable(Context activity)
        {
            this.activityReference = new WeakReference<Context>(activity);
        }

        public void run()
        {
            Log.i("main", "InfoPostRunnable THREADING START");
            // post the data
            AdHandlerUtils.sendZaldarenInfo(activityReference.get());
            Log.i("main", "InfoPostRunnable THREADING END");
        }
    }

    /**
     * Uses Gender.UNKNOWN and age 0 as the default demographics.
     */
    public static void fetchConfig(Context act, String shortName)
    {
        fetchConfig(act, shortName, Gender.UNKNOWN, 0);
    }


    /**
     * act must be an Activity because of the casts. The user agent is read here, before the task
     * is queued, so DataInitRunnable can hand it to the manager; if reading fails, userAgent keeps
     * its earlier value.
     */
    public static void fetchConfig(Context act, String shortName, Gender gender, int age)
    {

        cm = (ConnectivityManager) ((Activity) act).getSystemService(Context.CONNECTIVITY_SERVICE);

        isConfigReady = false;

        //get the user agent through webview
        try
        {
            WebView webview = new WebView(act);
            WebSettings webSettings = webview.getSettings();
            userAgent = webSettings.getUserAgentString();
        }
        catch(Exception e)
        {
            Log.e("main", "Cannot get/set user agent", e);
        }

        // Place the fetch in a separate background thread
        scheduler.schedule(new DataInitRunnable((Activity) act, shortName, gender, age), 0, TimeUnit.SECONDS);

    }
    
    /**
     * LocationUtil.init is given the context cast to Activity, so a non-Activity context throws
     * here.
     */
    public static void sendZaldarenInfo(Context context) 
    {

        LocationUtil.init((Activity) context);

        // Place the send info in a separate background thread
        scheduler.schedule(new InfoPostRunnable(context), 0, TimeUnit.SECONDS);
    }

    /**
     * Returns versionName, or "" when the package info cannot be read. Because of the
     * concatenation with "", a null versionName comes back as the string "null".
     */
    public static String getAppVersion(Context c)
    {
        String appVersion = "";
        PackageInfo pInfo = null;
        try
        {
            pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // ignore this we'll be fine.
        }
        if (pInfo != null) {
            appVersion = appVersion + pInfo.versionName;
        }
        return appVersion;
    }

    /*
	 * Get the interstitial adapter. This is used for listening to
	 * interstitial ad events.
	 */
	public static AdHandlerAdapter getInterstitialAdapter(Activity act)
	{
        // Picks the manager's first interstitial network; admanager must already exist, or this
        // throws.
        int networkID = admanager.getFirstInterNetworkID();
        return getInterstitialAdapter(act, networkID);
	}

    /**
     * A networkID of zero or below, or an id the manager does not know, yields null.
     */
    public static AdHandlerAdapter getInterstitialAdapter(Activity act, int networkID)
    {
        WeakReference<Activity> activity = new WeakReference<Activity>(act);
        Adnetwork net = null;
        if (networkID > 0)
        {
            net = admanager.getInterNetworkById(networkID);
        }

        if (net != null)
        {
            return admanager.getInterstitialAdapter(activity, net, adHandler);
        }

        return null;
    }

    /**
     * Returns false until a fetched config has included network 118 and the SDK has been
     * initialized.
     */
    public static boolean showGreystripe(Activity act)
    {
        if (greystripeSDK == null)
        {
            return false;
        }

        //Launch an ad
        return greystripeSDK.displayAd(act);
    }

    public static boolean isInterstititialReady()
    {
        return isFullscreenAdReady;
    }

    /**
     * interstitialAdapter is a public field that nothing in this class assigns, so the call does
     * nothing until outside code sets it.
     */
    public static void showInterstitialAd()
    {
        if (admanager == null)
        {
            Log.e("main", "AD MANAGER is not ready. Need to call AdHandlerData.fetchConfig() and AdHandlerData.prepareInterstitial() before making call to AdHandlerData.showInterstitial()");
            return;
        }

        if (interstitialAdapter != null)
        {
            interstitialAdapter.showInterstitialAd();
        }
    }
    public static Handler getAdHandler()
    {
        return adHandler;
    }
    /**
     * Returns the shorter screen side in pixels, so the width is the same in either orientation: a
     * 1280x720 landscape screen gives 720.
     */
    public static int getBannerWidth(Activity activity)
    {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        if (width > height)
        {
            width = height;
        }

        return width;
    }

    public static int getBannerHeight(Activity activity)
    {
        return getBannerHeight(activity, false);
    }

    /**
     * Bands by the shorter side: under 320 gives 33, under 480 gives 50, otherwise 75. The social
     * strip is added when social ads are on and ignoreTwitter is false, so 720 wide with social
     * ads gives 75 + 50 = 125.
     */
    public static int getBannerHeight(Activity activity, boolean ignoreTwitter)
    {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        if (width > height)
        {
            width = height;
        }

        int bannerHeight = 0;
        if (width < 320)
        {
            bannerHeight = 33;
        }
        else if (width < 480)
        {
            bannerHeight = 50;
        }
        else
        {
            bannerHeight = 75;
        }
        
        int twitterHeight = getSocialPlaceHeight(activity);
        
        if(isSocialAdEnable() && !ignoreTwitter)
        {
        	bannerHeight += twitterHeight;
        }
        
        return bannerHeight;
        
    }

    /**
     * Uses the same bands as the banner height, giving 22, 33 or 50 pixels.
     */
    public static int getSocialPlaceHeight(Activity activity) 
    {
	    DisplayMetrics dm = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	
	    int width = dm.widthPixels;
	    int height = dm.heightPixels;
	
	    if (width > height)
	    {
	        width = height;
	    }
	
	    int twitterHeight = 0;
	    if (width < 320)
	    {
	        twitterHeight = 22;
	    }
	    else if (width < 480)
	    {
	        twitterHeight = 33;
	    }
	    else
	    {
	        twitterHeight = 50;
	    }
	            
	    return twitterHeight;
	}

    public static void setListener(Handler adHandler)
    {
        AdHandlerData.adHandler = adHandler;
    }

    public static void setBackgroundColor(int bgColor)
    {
        AdHandlerData.bgColor = bgColor;
    }

    public static void setTextColor(int tColor)
    {
        AdHandlerData.textColor = tColor;
    }

    public static int getBackgroundColor()
    {
        return AdHandlerData.bgColor;
    }

    public static int getTextColor()
    {
        return textColor;
    }

    /**
     * Caches the ConnectivityManager on first use. Returns true only when there is an active
     * network that is both available and connected.
     */
    public static boolean isNetworkAvailable(Activity a)
    {
        if(cm == null)
        {
            cm = (ConnectivityManager) a.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if(cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isAvailable() || !cm.getActiveNetworkInfo().isConnected())
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /*
     * Show the Airpush ad
     */
    public static void showAirPushAd(Context context, String appid, String appkey,boolean testmode, boolean enablePush, boolean enableSearch) {
    	// Build.VERSION.SDK is parsed as an integer, so the Airpush client is built only on API
    	// levels above CUPCAKE (3).
    	int version = Integer.parseInt(Build.VERSION.SDK);
    	if(version > Build.VERSION_CODES.CUPCAKE)
    		new Airpush(context.getApplicationContext(),appid,appkey,testmode, enablePush,enableSearch);
    }
    
    /*
     * Prepare interstitial ad, the network is used from the server logic
     */
    public static void prepareInterstitialAd(Activity act) {
    	// -1 selects no specific network, so the handler falls back to the rollover choice.
    	prepareInterstitialAd(act, -1);
    }

    /*
     * Prepare interstitial ad with the given network id
     */
    public static void prepareInterstitialAd(Activity act, final int networkId)
    {
        // The activity is held weakly because the handler may run long after this call, once the
        // config is ready.
        final WeakReference<Activity> activity = new WeakReference<Activity>(act);  
        // Handler() binds to the calling thread's Looper, so this method must be called from a
        // Looper thread such as the UI thread, and the manager preparation runs there.
        final Handler prepareHandler = new Handler()
        {
            @Override
            public void handleMessage (Message msg)
            {
                Log.i("main", "prepareHandler START");
                // The rollover is reset before the choice; it is used when networkId is not
                // positive or names an unknown network.
                admanager.resetInterstitialRollover();
                Adnetwork network = null;
                if (networkId > 0)
                {
                    network = admanager.getInterNetworkById(networkId);
                }

                // no network found for the given id, use the rollover
                if (network == null)
                {
                	network = admanager.getInterstitialRollover();
                }
                admanager.prepareInterstitialAd(activity, network, adHandler);

                // Set as soon as the manager has been asked to prepare, whatever the outcome of
                // that request.
                isFullscreenAdReady = true;
                Log.i("main", "prepareHandler END");
            }
        };

        Thread th = new Thread()
        {
            public void run()
            {
                isFullscreenAdReady = false;
                //wait until config is ready
                while (!isConfigReady)
                {
                    try
                    {
                        Thread.sleep(1000);
                        Log.i("main", "PREPARE THREADING");
                    }
                    catch (InterruptedException e)
                    {
                        Log.e("main", "Prepare Thread unable to sleep", e);
                    }
                }
                // The handoff moves the manager calls from this worker thread onto
                // prepareHandler's thread.
                prepareHandler.sendEmptyMessage(0);
            }

        };
        th.start();
    }
    
    public static boolean isSocialAdEnable()
    {
    	return socialAdEnable;
    }
}
