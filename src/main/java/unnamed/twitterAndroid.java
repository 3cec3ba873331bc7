/*
 * Opens the tweet web intent with the message as its text parameter, using an ACTION_VIEW intent
 * started from the Marmalade activity, and returns 0.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import com.ideaworks3d.marmalade.LoaderActivity;

class twitterAndroid {
    public int tweet(String tweetMsg) {
        Uri tweetIntentURI = Uri.parse("https://twitter.com/intent/tweet?text="+tweetMsg );
        Intent twitter = new Intent(Intent.ACTION_VIEW, tweetIntentURI);
        LoaderActivity.m_Activity.startActivity(twitter);
        return 0;
    }
}
