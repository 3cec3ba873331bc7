package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import static org.junit.Assert.assertTrue;
import adserver.AdServer;

import com.zaldaren.adhandler.AdHandlerData;
import com.zaldaren.zombiesports.Main;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the ad server's stand-in and the game's activity, as the engine would, with the ad
 * library's static state reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest
{
    protected AdServer server;
    protected Main activity;

    @Before
    public void startGame() throws Exception
    {
        AdHandlerData.admanager = null;
        AdHandlerData.interstitialAdapter = null;
        AdHandlerData.setListener(null);
        AdHandlerData.disableSocialAd();
        for (String name : new String[] {"greystripeSDK", "cm", "isConfigReady", "isFullscreenAdReady"})
        {
            Field field = AdHandlerData.class.getDeclaredField(name);
            field.setAccessible(true);
            // Primitive boolean fields cannot take null, so they get false; the other named fields
            // are reset to null.
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        // Binds AdServer.PORT, so a server left running from an earlier test would make the bind
        // fail; stopServer stops it after every test for that reason.
        server = new AdServer(AdServer.PORT, new File("stubs/adserver"));
        // setup() runs the activity through create, start and resume, so LoaderActivity.m_Activity
        // is set before any test body runs.
        activity = Robolectric.buildActivity(Main.class).setup().get();
    }

    @After
    public void stopServer() throws Exception
    {
        // Lets the fetch or post under way end, then drops the retries it scheduled.
        scheduler().submit(new Runnable() { public void run() {} }).get(30, TimeUnit.SECONDS);
        scheduler().getQueue().clear();
        // Stopped last, so the work drained above could still reach the server.
        server.stop();
    }

    protected static ScheduledThreadPoolExecutor scheduler() throws Exception
    {
        // The scheduler is a private static field of the library, so it is read by reflection on
        // every call rather than cached.
        Field field = AdHandlerData.class.getDeclaredField("scheduler");
        field.setAccessible(true);
        return (ScheduledThreadPoolExecutor) field.get(null);
    }

    /** Waits for background work; the main looper runs only where the condition runs it. */
    protected static void await(Condition condition) throws Exception
    {
        // Polls every 20 ms for up to 15 seconds; a condition that throws ends the wait with its
        // exception.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds())
        {
            // The deadline is checked only after a failed check, so a condition that holds on its
            // first check passes at once.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Runs the main looper's tasks due within the given time; true, for use in conditions. */
    protected static boolean idle(int seconds)
    {
        // idleFor advances the paused main looper's clock and runs what falls due; with 0 it runs
        // only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return true;
    }

    /** The last request the server got on that path, or null. */
    protected Map<String, String> request(String path)
    {
        // The server's thread adds to this synchronized list concurrently, and iterating one needs
        // its lock held throughout.
        synchronized (server.requests())
        {
            Map<String, String> found = null;
            for (Map<String, String> values : server.requests())
            {
                // The loop does not stop at a match, so the last one wins: after two /config
                // fetches, the second's values are returned.
                if (values.get("path").equals(path))
                {
                    found = values;
                }
            }
            return found;
        }
    }
}
