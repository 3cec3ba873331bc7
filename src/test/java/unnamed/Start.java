/*
 * Matches each call to a method by name and parameter count across all four extension objects. It
 * converts each word according to that parameter's type, invokes the method, then pumps the main
 * looper for about three seconds so background fetches and their posts can finish before the next
 * call. After all calls it prints the activity's top-level views, each activity started, the
 * latest dialog if it is still showing and all notifications. The result is a plain report, not
 * assertions.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zaldaren.zombiesports.Main;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example start, in the engine's place: starts Main, then makes each call named in the
 * property "calls" as the game's native code would through JNI, and prints what each call returned
 * and what the app then shows. Calls are split by ";", a call's name and values by spaces; a
 * colour may be hex, and a drawable may be given by name. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void run() throws Exception
    {
        Main activity = Robolectric.buildActivity(Main.class).setup().get();
        // Every extension is searched, so a name with the same parameter count in two of them is
        // invoked on both.
        Object[] extensions = {new twitterAndroid(), new facebookAndroid(), new AndroidCrossReference(), new adOptimizerAndroid()};
        // With no property set, split gives one empty call whose only word is empty; it matches no
        // method, but the three-second pump still runs once.
        for (String call : System.getProperty("calls", "").split(";"))
        {
            // Trimmed first because splitting on \\s+ would otherwise give an empty first word for
            // a call after "; ".
            String[] words = call.trim().split("\\s+");
            for (Object extension : extensions)
            {
                for (Method method : extension.getClass().getDeclaredMethods())
                {
                    // Overloads are told apart only by parameter count, so two overloads with the
                    // same count both run.
                    if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1)
                    {
                        Object[] args = new Object[words.length - 1];
                        for (int i = 0; i < args.length; i++)
                        {
                            String word = words[i + 1];
                            Class<?> type = method.getParameterTypes()[i];
                            // A boolean goes through parseBoolean, where anything but true (case
                            // ignored) is false. Other non-int types get the word itself. An int
                            // given in decimal or as 0x-hex goes through Long.decode and is cut to
                            // int, so 0xFF000000 becomes -16777216. Any other int word is looked
                            // up as a drawable name, giving 0 if none exists.
                            args[i] = type == boolean.class ? Boolean.parseBoolean(word)
                                    : type != int.class ? word
                                    : word.matches("-?(0x)?\\p{XDigit}+") ? Long.decode(word).intValue()
                                    : activity.getResources().getIdentifier(word, "drawable", activity.getPackageName());
                        }
                        // invoke wraps an exception thrown by the method in
                        // InvocationTargetException, which ends the run; a void method prints
                        // "returned null".
                        System.out.println(call.trim() + " returned " + method.invoke(extension, args));
                    }
                }
            }
            // Lets the main looper and the background fetches run for three seconds.
            for (int i = 0; i < 30; i++)
            {
                // idleFor advances the paused looper by 100 ms and runs what falls due; the real
                // sleep gives background threads time, since they do not follow the looper's
                // clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
        }

        // Only the content frame's direct children are listed, not their descendants.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
        {
            View view = content.getChildAt(i);
            System.out.println("view: " + view.getClass().getSimpleName()
                + (view instanceof RelativeLayout ? " gravity=0x" + Integer.toHexString(((RelativeLayout) view).getGravity()) : "")
                + (view.getVisibility() == View.VISIBLE ? " visible" : " hidden"));
        }
        // getNextStartedActivity removes each intent it returns, so this loop drains every start
        // in order and ends at null.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
        {
            System.out.println("started: " + intent.getAction() + " " + intent.getDataString());
        }
        // Only the most recent dialog is reported, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("dialog: " + dialog.getClass().getSimpleName());
        }
        for (Notification n : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
        {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
