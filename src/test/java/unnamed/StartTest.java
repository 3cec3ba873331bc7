package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ideaworks3d.marmalade.LoaderActivity;

import org.junit.Test;

public class StartTest extends GameTest
{
    @Test
    public void mainStartsAsTheLoaderActivity()
    {
        assertSame(activity, LoaderActivity.m_Activity);
    }

    @Test
    public void tweetOpensTwitterWithTheMessage()
    {
        // The text goes into the URL unchanged, so the caller must encode it: %20 stays %20.
        assertEquals(0, new twitterAndroid().tweet("Hello%20there"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://twitter.com/intent/tweet?text=Hello%20there", intent.getDataString());
    }
}
