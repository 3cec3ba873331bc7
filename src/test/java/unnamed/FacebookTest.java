package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.FbDialog;
import com.zaldaren.zombiesports.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FacebookTest extends GameTest
{
    /** The texts and image resources the view shows, in order. */
    private static void collect(View view, List<Object> shown)
    {
        // An ImageView without a drawable matches no branch and is skipped; getCreatedFromResId
        // gives the resource id the drawable was loaded from, so the list holds a comparable int.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
        {
            shown.add(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
        }
        else if (view instanceof TextView && !(view instanceof Button))
        {
            shown.add(((TextView) view).getText().toString());
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }

    private static List<Object> shownPost()
    {
        // Robolectric records the latest dialog, so after the second post this is the new dialog,
        // not the first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FbDialog && dialog.isShowing());
        List<Object> shown = new ArrayList<Object>();
        // android.R.id.content is the frame that holds the view given to setContentView, so the
        // dialog's title is left out.
        collect(dialog.findViewById(android.R.id.content), shown);
        return shown;
    }

    @Test
    public void postShowsTheFeedDialogWithItsImageAndText()
    {
        facebookAndroid facebook = new facebookAndroid();
        // The second and last arguments appear nowhere in the dialog; only the image, name,
        // description and link are compared.
        assertEquals(0, facebook.facebookPost(R.drawable.cross, "app-1", "https://example.com/zs", "Zombie Sports", "I scored", "https://example.com/p.png"));
        assertEquals(List.of(R.drawable.cross, "Zombie Sports", "I scored", "https://example.com/zs"), shownPost());

        assertEquals(0, facebook.facebookPost(R.drawable.banner, "app-1", "https://example.com/2", "Second", "Again", "https://example.com/q.png"));
        assertEquals(List.of(R.drawable.banner, "Second", "Again", "https://example.com/2"), shownPost());
    }
}
