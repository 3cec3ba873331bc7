/*
 * Robolectric tests that drive the banner through the game's entry points against a stub ad
 * server. They cover the config and info requests, the banner's size, colours, text and click, the
 * delayed first ad and auto refresh, and the show, hide and placement rules. They also cover the
 * retry when no config can be had, and contact loading for social ads.
 */
package unnamed;

import static android.provider.ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
import static android.provider.ContactsContract.CommonDataKinds.StructuredName.PHOTO_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adserver.AdServer;

import com.zaldaren.adOptimizerMarmalade.AdOptimizerMarmalade;
import com.zaldaren.adhandler.AdHandlerData;
import com.zaldaren.adhandler.AdHandlerData.ContactsInitRunnable;
import com.zaldaren.adhandler.AdHandlerLayout;
import com.zaldaren.adhandler.obj.Contact;
import com.zaldaren.zombiesports.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class BannerTest extends GameTest
{
    /**
     * The text in the stub's demo config; the third test rewrites it to check a refetch.
     */
    private static final String TEXT = "Zombie Sports 2 is out!";

    private void awaitConfig() throws Exception
    {
        // A queued CONFIG_READY on the shared handler marks a finished fetch.
        await(() -> AdHandlerData.getAdHandler().hasMessages(AdHandlerData.CONFIG_READY));
    }

    private static TextView bannerText()
    {
        // Child 0 of the container is the banner, and the banner's child 1 is its text view, after
        // the image, following the layout's addView order.
        return (TextView) ((ViewGroup) AdOptimizerMarmalade.adContainerR.getChildAt(0)).getChildAt(1);
    }

    private int dp(int value)
    {
        // Example: at density 2, dp(320) is 640 pixels, which the container width check caps at
        // 480; at density 1 it stays 320.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    @Test
    public void initAdViewFetchesConfigPostsInfoAndShowsTheBanner() throws Exception
    {
        // Granting location and setting a GPS fix at latitude 48.5 lets the info post carry lat.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.5);
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        assertEquals(0, new adOptimizerAndroid().InitAdView("demo", Color.BLACK, Color.YELLOW, "BOTTOM", R.drawable.banner));
        awaitConfig();
        Map<String, String> config = request("/config");
        assertEquals("demo", config.get("account"));
        // The defaults when no age or gender is set are UNKNOWN and 0, and the version sent is the
        // app's 1.0.
        assertEquals("UNKNOWN 0 1.0", config.get("gender") + " " + config.get("age") + " " + config.get("version"));
        // The config request must carry a WebView's default user agent.
        assertEquals(new WebView(activity).getSettings().getUserAgentString(), config.get("agent"));
        // The info post is sent apart from the config, so it gets its own wait.
        await(() -> request("/info") != null);
        assertEquals("com.zaldaren.zombiesports 1.0 48.5", request("/info").get("package") + " " + request("/info").get("version") + " " + request("/info").get("lat"));
        assertEquals("initialize greystripe-demo-app", ShadowLog.getLogsForTag("GSSDK").get(0).msg);

        // Lets the posted view work and the banner refresh run before the views are read.
        idle(0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        RelativeLayout external = AdOptimizerMarmalade.adContainerExternal;
        // The external container must be the topmost child of the content view.
        assertSame(external, content.getChildAt(content.getChildCount() - 1));
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, external.getGravity());
        RelativeLayout container = AdOptimizerMarmalade.adContainerR;
        // The container is 320 by 50 dp, capped at 480 by 75 pixels.
        assertEquals(Math.min(dp(320), 480), container.getLayoutParams().width);
        assertEquals(Math.min(dp(50), 75), container.getLayoutParams().height);
        AdHandlerLayout banner = (AdHandlerLayout) container.getChildAt(0);
        assertEquals(AdHandlerData.getBannerWidth(activity), banner.getLayoutParams().width);
        assertEquals(AdHandlerData.getBannerHeight(activity), banner.getLayoutParams().height);
        assertEquals(Color.BLACK, ((ColorDrawable) banner.getBackground()).getColor());
        assertEquals(R.drawable.banner, shadowOf(((ImageView) banner.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(TEXT, bannerText().getText().toString());
        assertEquals(Color.YELLOW, bannerText().getCurrentTextColor());
        // With a config shown, a click starts a view intent for the Extra's link.
        banner.performClick();
        assertEquals("https://example.com/zombiesports2", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void initAdViewExtendedSendsGenderAndAge() throws Exception
    {
        // Passing false here is recorded as FEMALE, and 27 as the age.
        assertEquals(0, new adOptimizerAndroid().initAdViewExtended("demo", Color.BLACK, Color.WHITE, "TOP", R.drawable.banner, false, 27));
        awaitConfig();
        assertEquals("FEMALE 27", request("/config").get("gender") + " " + request("/config").get("age"));
        idle(0);
        assertEquals(TEXT, bannerText().getText().toString());
    }

    @Test
    public void delayedFirstAdWaitsOneRefreshAndAutoRefreshShowsTheNewestConfig() throws Exception
    {
        // The fetch starts before the layout exists, and the setters run before the layout's
        // posted refresh does.
        AdHandlerData.fetchConfig(activity, "demo");
        AdHandlerLayout banner = new AdHandlerLayout(activity, "demo", R.drawable.banner);
        banner.setFirstAdDelayed(true);
        banner.setAutoRefresh(true);
        TextView text = (TextView) banner.getChildAt(1);
        await(() -> AdHandlerData.admanager != null && AdHandlerData.admanager.getExtra() != null);
        // Still inside the one-interval delay, so there is no text yet.
        idle(1);
        assertEquals("", text.getText().toString());
        idle(30);
        assertEquals(TEXT, text.getText().toString());

        // The server restarts from a copy of the stub config with its text replaced, so the next
        // fetch yields a new Extra.
        server.stop();
        Path data = Files.createTempDirectory("adserver");
        Files.writeString(data.resolve("config-demo.json"), Files.readString(Path.of("stubs/adserver/config-demo.json")).replace(TEXT, "Season two"));
        server = new AdServer(AdServer.PORT, data.toFile());
        AdHandlerData.fetchConfig(activity, "demo");
        await(() -> AdHandlerData.admanager.getExtra().text.equals("Season two"));
        // An auto-refresh run reads getExtra again, so the new text appears in the same layout.
        idle(30);
        assertEquals("Season two", text.getText().toString());
    }

    @Test
    public void showHideAndBannerRulesSetTheContainer() throws Exception
    {
        adOptimizerAndroid ads = new adOptimizerAndroid();
        ads.InitAdView("demo", Color.BLACK, Color.WHITE, "TOP", R.drawable.banner);
        assertEquals(0, ads.HideAds());
        assertEquals(View.INVISIBLE, AdOptimizerMarmalade.adContainerExternal.getVisibility());
        // The engine calls from its own thread, once a frame has been drawn.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        // ShowAds must return 0 off the main thread, and the container turns visible only after
        // the main looper is idled.
        assertEquals(0, (int) CompletableFuture.supplyAsync(ads::ShowAds).get());
        idle(0);
        assertEquals(View.VISIBLE, AdOptimizerMarmalade.adContainerExternal.getVisibility());

        // Paired by index with gravities; MIDDLE maps to horizontal centre at the top.
        String[] rules = {"BOTTOM", "TOP-LEFT", "TOP-RIGHT", "BOTTOM-LEFT", "BOTTOM-RIGHT", "MIDDLE"};
        int[] gravities = {Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, Gravity.LEFT | Gravity.TOP, Gravity.RIGHT | Gravity.TOP,
                           Gravity.LEFT | Gravity.BOTTOM, Gravity.RIGHT | Gravity.BOTTOM, Gravity.CENTER_HORIZONTAL | Gravity.TOP};
        for (int i = 0; i < rules.length; i++)
        {
            assertEquals(0, ads.setBannerRules(rules[i]));
            // The rule is the failure message, so a mismatch names it.
            assertEquals(rules[i], gravities[i], AdOptimizerMarmalade.adContainerExternal.getGravity());
        }
    }

    @Test
    public void unknownAccountOrNoServerLeavesNoConfigAndRetries() throws Exception
    {
        Handler listener = new Handler(Looper.getMainLooper());
        // A listener of its own, to check that no CONFIG_READY reaches it.
        AdHandlerData.setListener(listener);
        // An account with no config fails the fetch, yet the request is still recorded with that
        // account.
        AdHandlerData.fetchConfig(activity, "nobody");
        awaitRetry();
        assertEquals("nobody", request("/config").get("account"));

        // Dropping the first retry and the manager means the second wait sees only the new fetch's
        // single task and its own manager.
        scheduler().getQueue().clear();
        AdHandlerData.admanager = null;
        // With the server stopped, the fetch fails on connecting rather than on the answer.
        server.stop();
        AdHandlerData.fetchConfig(activity, "demo");
        awaitRetry();
        assertFalse(listener.hasMessages(AdHandlerData.CONFIG_READY));
    }

    /** Waits for the one task queued to be the fetch's retry, due in 20 s. */
    private void awaitRetry() throws Exception
    {
        // A queued task more than 10 s away is taken as the retry; it must be the only task and
        // due within 20 s.
        await(() -> scheduler().getQueue().peek() != null && ((Delayed) scheduler().getQueue().peek()).getDelay(TimeUnit.SECONDS) > 10);
        assertEquals(1, scheduler().getQueue().size());
        assertTrue(((Delayed) scheduler().getQueue().peek()).getDelay(TimeUnit.SECONDS) <= 20);
        // A manager exists after a failed fetch, but its Extra stays null.
        assertNull(AdHandlerData.admanager.getExtra());
    }

    /**
     * Contacts 1 to 45 (data rows 2001 to 2045) have a photo, 46 to 70 none, 71 to 73 no given
     * name. Contact 1's photo is in its photo stream, contact 2's only in its photo row 1002.
     */
    public static class ContactsProvider extends ContentProvider
    {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
        {
            String path = uri.getPath();
            // The data path answers with fixed columns: given name, photo id, row id and contact
            // id; other paths use the caller's projection.
            MatrixCursor cursor = new MatrixCursor(path.equals("/data") ? new String[] {GIVEN_NAME, PHOTO_ID, "_id", "contact_id"} : projection);
            for (int id = 1; path.equals("/data") && id <= 73; id++)
            {
                // Example: id 46 gives Name46, no photo id, row 2046 and contact 46; id 71 gives
                // neither a name nor a photo id.
                cursor.addRow(new Object[] {id > 70 ? null : "Name" + id, id <= 45 ? "" + (1000 + id) : null, "" + (2000 + id), "" + id});
            }
            if (path.equals("/contacts/1/photo") || path.equals("/data/1002"))
            {
                try
                {
                    // The photo paths get one row holding the image file's bytes.
                    cursor.addRow(new Object[] {Files.readAllBytes(new File("src/main/res/drawable/cross.png").toPath())});
                }
                catch (java.io.IOException e)
                {
                    // A missing image fails the test instead of returning an empty cursor.
                    throw new AssertionError(e);
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void socialAdsLoadContactsOnlyWithPermissionAndWidenTheBanner() throws Exception
    {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Without READ_CONTACTS, social ads stay off and the banner height stays 50.
        AdHandlerData.enableSocialAd(activity);
        assertFalse(AdHandlerData.isSocialAdEnable());
        assertEquals(50, AdHandlerData.getBannerHeight(activity));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AdHandlerData.enableSocialAd(activity);
        // With the permission the height grows by 33, while passing true asks for the base height
        // of 50.
        assertEquals(50 + 33, AdHandlerData.getBannerHeight(activity));
        assertEquals(50, AdHandlerData.getBannerHeight(activity, true));
        // The provider has 45 contacts with photos and 25 named ones without, yet the lists hold
        // 40 and 20, in the provider's order.
        await(() -> ContactsInitRunnable.getContactWithoutPhotoList().size() == 20);
        assertEquals(40, ContactsInitRunnable.getContactWithPhotoList().size());
        assertEquals("Name46", ContactsInitRunnable.getContactWithoutPhotoList().get(0).firstName);

        Contact first = ContactsInitRunnable.getContactWithPhotoList().get(0);
        // A photo loads from the contact's stream or from its photo row; contact 3, for which
        // neither is served, gives null.
        assertNotNull(ContactsInitRunnable.loadContactPhoto(activity.getContentResolver(), Long.parseLong(first.id), Long.parseLong(first.photoId)));
        assertNotNull(ContactsInitRunnable.loadContactPhoto(activity.getContentResolver(), 2, 1002));
        assertNull(ContactsInitRunnable.loadContactPhoto(activity.getContentResolver(), 3, 1003));
    }
}
