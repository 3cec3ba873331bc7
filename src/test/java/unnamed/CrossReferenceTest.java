package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class CrossReferenceTest extends GameTest
{
    private List<Notification> notifications()
    {
        // Robolectric's shadow keeps the notifications posted and not cancelled, so this list is
        // what the app currently shows.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void awaitTitle(String title) throws Exception
    {
        // Requires exactly one notification, so a second key's entry must replace the first rather
        // than add to it; the title is turned into a String because EXTRA_TITLE holds a
        // CharSequence.
        await(() -> notifications().size() == 1
            && title.equals(String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE))));
    }

    @Test
    public void eachKeyShowsItsOwnEntryAndAnUnknownOneNone() throws Exception
    {
        AndroidCrossReference cr = new AndroidCrossReference();
        assertEquals(0, cr.androidCrossReference("zombiesports"));
        awaitTitle("Zombie Golf");
        Notification shown = notifications().get(0);
        assertEquals("Tee off against the undead", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is the tap action, and its saved intent's data is the entry's link.
        assertEquals("https://example.com/zombiegolf", shadowOf(shown.contentIntent).getSavedIntent().getDataString());

        assertEquals(0, cr.androidCrossReference("zombiegolf"));
        awaitTitle("Zombie Sports");

        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Cancelling first lets the zero count below prove that the unknown key posted nothing,
        // not merely that nothing new appeared.
        assertEquals(0, cr.androidCrossReference("nobody"));
        // The failure is only logged, under ZaldarenCRBanner, with the key in the message.
        await(() -> ShadowLog.getLogsForTag("ZaldarenCRBanner").size() == 1);
        assertTrue(ShadowLog.getLogsForTag("ZaldarenCRBanner").get(0).msg.contains("nobody"));
        assertEquals(0, notifications().size());
    }
}
