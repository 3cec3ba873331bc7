package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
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
import com.zaldaren.zombiesports.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class BannerTest extends GameTest
{
    private void awaitConfig() throws Exception
    {
        await(() -> AdHandlerData.getAdHandler().hasMessages(AdHandlerData.CONFIG_READY));
    }

    private int dp(int value)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    @Test
    public void initAdViewFetchesConfigPostsInfoAndShowsTheBanner() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.5);
        location.setLongitude(2.25);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        assertEquals(0, new adOptimizerAndroid().InitAdView("demo", Color.BLACK, Color.YELLOW, "BOTTOM", R.drawable.banner));
        awaitConfig();

        Map<String, String> config = request("/config");
        assertEquals("demo", config.get("account"));
        assertEquals("UNKNOWN", config.get("gender"));
        assertEquals("0", config.get("age"));
        assertEquals(String.valueOf(AdHandlerData.getBannerWidth(activity)), config.get("width"));
        assertEquals("1.0", config.get("version"));
        assertEquals(new WebView(activity).getSettings().getUserAgentString(), config.get("agent"));
        await(() -> request("/info") != null);
        Map<String, String> info = request("/info");
        assertEquals("com.zaldaren.zombiesports", info.get("package"));
        assertEquals("1.0", info.get("version"));
        assertEquals("48.5", info.get("lat"));
        assertTrue(ShadowLog.getLogsForTag("GSSDK").stream().anyMatch(l -> l.msg.equals("initialize greystripe-demo-app")));

        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        RelativeLayout external = AdOptimizerMarmalade.adContainerExternal;
        assertSame(external, content.getChildAt(content.getChildCount() - 1));
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, external.getGravity());
        RelativeLayout container = AdOptimizerMarmalade.adContainerR;
        assertEquals(Math.min(dp(320), 480), container.getLayoutParams().width);
        assertEquals(Math.min(dp(50), 75), container.getLayoutParams().height);
        AdHandlerLayout banner = (AdHandlerLayout) container.getChildAt(0);
        assertEquals(AdHandlerData.getBannerWidth(activity), banner.getLayoutParams().width);
        assertEquals(AdHandlerData.getBannerHeight(activity), banner.getLayoutParams().height);
        assertEquals(Color.BLACK, ((ColorDrawable) banner.getBackground()).getColor());
        assertEquals(R.drawable.banner, shadowOf(((ImageView) banner.getChildAt(0)).getDrawable()).getCreatedFromResId());
        TextView text = (TextView) banner.getChildAt(1);
        assertEquals("Zombie Sports 2 is out!", text.getText().toString());
        assertEquals(Color.YELLOW, text.getCurrentTextColor());

        banner.performClick();
        assertEquals("https://example.com/zombiesports2", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void initAdViewExtendedSendsGenderAndAge() throws Exception
    {
        assertEquals(0, new adOptimizerAndroid().initAdViewExtended("demo", Color.BLACK, Color.WHITE, "TOP", R.drawable.banner, false, 27));
        awaitConfig();

        assertEquals("FEMALE", request("/config").get("gender"));
        assertEquals("27", request("/config").get("age"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Zombie Sports 2 is out!", ((TextView) ((ViewGroup) AdOptimizerMarmalade.adContainerR.getChildAt(0)).getChildAt(1)).getText().toString());
    }

    @Test
    public void delayedFirstAdWaitsOneRefreshAndAutoRefreshShowsTheNewestConfig() throws Exception
    {
        AdHandlerData.fetchConfig(activity, "demo");
        AdHandlerLayout banner = new AdHandlerLayout(activity, "demo", R.drawable.banner);
        banner.setFirstAdDelayed(true);
        banner.setAutoRefresh(true);
        TextView text = (TextView) banner.getChildAt(1);
        await(() -> AdHandlerData.admanager != null && AdHandlerData.admanager.getExtra() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", text.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Zombie Sports 2 is out!", text.getText().toString());

        server.stop();
        java.io.File data = Files.createTempDirectory("adserver").toFile();
        Files.writeString(data.toPath().resolve("config-demo.json"),
            Files.readString(Paths.get("stubs/adserver/config-demo.json")).replace("Zombie Sports 2 is out!", "Season two"));
        server = new AdServer(AdServer.PORT, data);
        AdHandlerData.fetchConfig(activity, "demo");
        await(() -> "Season two".equals(AdHandlerData.admanager.getExtra().text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Season two", text.getText().toString());
    }

    @Test
    public void showAndHideAdsToggleTheBannerContainer() throws Exception
    {
        adOptimizerAndroid ads = new adOptimizerAndroid();
        ads.InitAdView("demo", Color.BLACK, Color.WHITE, "TOP", R.drawable.banner);

        assertEquals(0, ads.HideAds());
        assertEquals(View.INVISIBLE, AdOptimizerMarmalade.adContainerExternal.getVisibility());
        assertEquals(0, ads.ShowAds());
        assertEquals(View.VISIBLE, AdOptimizerMarmalade.adContainerExternal.getVisibility());
    }

    @Test
    public void bannerRulesSetTheContainerGravity() throws Exception
    {
        adOptimizerAndroid ads = new adOptimizerAndroid();
        ads.InitAdView("demo", Color.BLACK, Color.WHITE, "TOP", R.drawable.banner);
        String[] rules = {"BOTTOM", "TOP-LEFT", "TOP-RIGHT", "BOTTOM-LEFT", "BOTTOM-RIGHT", "MIDDLE"};
        int[] gravities = {Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, Gravity.LEFT | Gravity.TOP, Gravity.RIGHT | Gravity.TOP,
                           Gravity.LEFT | Gravity.BOTTOM, Gravity.RIGHT | Gravity.BOTTOM, Gravity.CENTER_HORIZONTAL | Gravity.TOP};
        for (int i = 0; i < rules.length; i++)
        {
            assertEquals(0, ads.setBannerRules(rules[i]));
            assertEquals(rules[i], gravities[i], AdOptimizerMarmalade.adContainerExternal.getGravity());
        }
    }

    @Test
    public void unknownAccountOrNoServerLeavesNoConfigAndRetries() throws Exception
    {
        Handler listener = new Handler(Looper.getMainLooper());
        AdHandlerData.setListener(listener);

        AdHandlerData.fetchConfig(activity, "nobody");
        awaitRetry();
        assertEquals("nobody", request("/config").get("account"));

        scheduler().getQueue().clear();
        AdHandlerData.admanager = null;
        server.stop();
        AdHandlerData.fetchConfig(activity, "demo");
        awaitRetry();
        assertFalse(listener.hasMessages(AdHandlerData.CONFIG_READY));
    }

    /** Waits for the one task queued, the fetch's retry, to be due in 20 s. */
    private void awaitRetry() throws Exception
    {
        await(() -> {
            try
            {
                Delayed task = (Delayed) scheduler().getQueue().peek();
                return task != null && task.getDelay(TimeUnit.SECONDS) > 10;
            }
            catch (Exception e)
            {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, scheduler().getQueue().size());
        assertTrue(((Delayed) scheduler().getQueue().peek()).getDelay(TimeUnit.SECONDS) <= 20);
        assertNull(AdHandlerData.admanager.getExtra());
    }

    /** Contacts 1 to 45 have a photo, 46 to 70 have none, and three rows have no given name. */
    public static class ContactsProvider extends ContentProvider
    {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
        {
            MatrixCursor cursor;
            if (uri.getPath().equals("/data"))
            {
                cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.PHOTO_ID, ContactsContract.RawContacts._ID});
                for (int id = 1; id <= 73; id++)
                {
                    cursor.addRow(new Object[] {id > 70 ? null : "Name" + id, id <= 45 ? String.valueOf(1000 + id) : null, String.valueOf(id)});
                }
                return cursor;
            }
            cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO});
            // Contact 1 has a photo stream; contact 2's photo is only in its photo row 1002.
            if (uri.getPath().equals("/contacts/1/photo") || uri.getPath().equals("/data/1002"))
            {
                try
                {
                    cursor.addRow(new Object[] {Files.readAllBytes(Paths.get("src/main/res/drawable/cross.png"))});
                }
                catch (java.io.IOException e)
                {
                    throw new IllegalStateException(e);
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

        AdHandlerData.enableSocialAd(activity);
        assertFalse(AdHandlerData.isSocialAdEnable());
        assertEquals(50, AdHandlerData.getBannerHeight(activity));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AdHandlerData.enableSocialAd(activity);
        assertTrue(AdHandlerData.isSocialAdEnable());
        assertEquals(50 + 33, AdHandlerData.getBannerHeight(activity));
        assertEquals(50, AdHandlerData.getBannerHeight(activity, true));
        await(() -> ContactsInitRunnable.getContactWithoutPhotoList().size() == 20);
        assertEquals(40, ContactsInitRunnable.getContactWithPhotoList().size());
        assertEquals("Name1", ContactsInitRunnable.getContactWithPhotoList().get(0).firstName);
        assertEquals("Name46", ContactsInitRunnable.getContactWithoutPhotoList().get(0).firstName);

        assertNotNull(ContactsInitRunnable.loadContactPhoto(activity.getContentResolver(), 1, 1001));
        assertNotNull(ContactsInitRunnable.loadContactPhoto(activity.getContentResolver(), 2, 1002));
        assertNull(ContactsInitRunnable.loadContactPhoto(activity.getContentResolver(), 3, 1003));
    }
}
