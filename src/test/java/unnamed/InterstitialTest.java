package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.zaldaren.adhandler.AdHandlerData;
import com.zaldaren.adhandler.adapters.LeadboltAdapter;
import com.zaldaren.zombiesports.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class InterstitialTest extends GameTest
{
    private static long logs(String tag, String msg)
    {
        // Counts only the lines under the tag whose message is exactly msg, so calls that repeat a
        // line can be checked by count.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(msg)).count();
    }

    @Test
    public void preparedLeadboltShowsPushAndIconAds() throws Exception
    {
        new adOptimizerAndroid().InitAdView("demo", Color.BLACK, Color.WHITE, "TOP", R.drawable.banner);
        AdHandlerData.prepareInterstitialAd(activity);
        // idle(0) returns true, so it runs first in every poll and lets posted main-looper work
        // advance before readiness is read.
        await(() -> idle(0) && AdHandlerData.isInterstititialReady());
        // One further pass runs tasks posted during the last check before the log is counted.
        idle(0);
        assertTrue(AdHandlerData.interstitialAdapter instanceof LeadboltAdapter);
        // The counts add up over the whole test, so the 2 after showing means one push ad more
        // than after preparing.
        assertEquals(1, logs("Leadbolt", "push ad leadbolt-demo-section"));

        AdHandlerData.showInterstitialAd();
        idle(0);
        assertEquals(2, logs("Leadbolt", "push ad leadbolt-demo-section"));
        assertEquals(2, logs("Leadbolt", "icon ad leadbolt-demo-section"));
    }

    @Test
    public void networkIdPicksTheAdapterOrFallsBackToTheRollover() throws Exception
    {
        // Collects each message's what code in arrival order; the handler runs on the main looper,
        // so entries appear only while that looper is idled.
        final List<Integer> messages = new ArrayList<Integer>();
        AdHandlerData.setListener(new Handler(Looper.getMainLooper())
        {
            public void handleMessage(Message msg)
            {
                messages.add(msg.what);
            }
        });
        AdHandlerData.fetchConfig(activity, "demo");
        // The adapter lookups below depend on the config for account demo having arrived.
        await(() -> idle(0) && messages.contains(AdHandlerData.CONFIG_READY));

        // Without an id the lookup gives Leadbolt, but 0, 999 and 118 all give null, so a null
        // lookup alone does not decide how a prepare ends.
        assertTrue(AdHandlerData.getInterstitialAdapter(activity) instanceof LeadboltAdapter);
        assertNull(AdHandlerData.getInterstitialAdapter(activity, 0));
        assertNull(AdHandlerData.getInterstitialAdapter(activity, 999));
        assertNull(AdHandlerData.getInterstitialAdapter(activity, 118));

        // Greystripe (118) has no adapter: the prepare fails.
        AdHandlerData.prepareInterstitialAd(activity, 118);
        // The failure arrives as an INTER_AD_FAILED message and leaves interstitialAdapter null.
        await(() -> idle(0) && messages.contains(AdHandlerData.INTER_AD_FAILED));
        assertNull(AdHandlerData.interstitialAdapter);
        assertFalse(messages.contains(AdHandlerData.INTER_AD_LEADBOLT));

        // Unlike 118, the id 999 ends in a Leadbolt adapter, signalled by INTER_AD_LEADBOLT; the
        // earlier failure message is still in the list.
        AdHandlerData.prepareInterstitialAd(activity, 999);
        await(() -> idle(0) && messages.contains(AdHandlerData.INTER_AD_LEADBOLT));
        assertTrue(AdHandlerData.interstitialAdapter instanceof LeadboltAdapter);
    }

    @Test
    public void greystripeShowsOnceItsConfigCame() throws Exception
    {
        // With no config fetched yet, the call returns false.
        assertFalse(AdHandlerData.showGreystripe(activity));

        AdHandlerData.fetchConfig(activity, "demo");
        // Waits for the config's extra value and for exactly one GSSDK initialisation with the
        // demo app id, which follows the config fetch.
        await(() -> AdHandlerData.admanager != null && AdHandlerData.admanager.getExtra() != null && logs("GSSDK", "initialize greystripe-demo-app") == 1);
        assertTrue(AdHandlerData.showGreystripe(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("greystripe-demo-app", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void airpushGetsTheValuesGiven()
    {
        AdHandlerData.showAirPushAd(activity, "app-7", "key-9", true, false, true);
        assertEquals(1, logs("Airpush", "appId=app-7 apiKey=key-9 testMode=true push=false search=true"));
    }

    @Test
    public void showInterstitialBeforeAnyConfigOnlyLogs()
    {
        AdHandlerData.showInterstitialAd();
        // get(0) is the first line under tag main, and ShadowLog is reset between tests, so this
        // must be the first thing logged under that tag in this test.
        assertTrue(ShadowLog.getLogsForTag("main").get(0).msg.startsWith("AD MANAGER is not ready"));
    }
}
