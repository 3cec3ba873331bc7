/*
 * Opens the Facebook feed dialog on the Marmalade activity, prefilled with the post's name, link,
 * description and picture. Before that, the image id is handed to the dialog class through a
 * static setter. A new Facebook object is built from the app ID on every call. The listener
 * ignores every outcome, so the method returns 0 whether the user posts, cancels or hits an error.
 */
package unnamed;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.FbDialog;
import com.ideaworks3d.marmalade.LoaderActivity;

class facebookAndroid {
    public int facebookPost(int crossImageId, String appID, String postLink , String postName , String postDescription, String postPicture) {
        FbDialog.setCrossImageIdForMarmaladeBuilder(crossImageId);
        Facebook mFacebook = new Facebook(appID);
        Bundle params = new Bundle();
        params.putString("name", postName);
        params.putString("link", postLink);
        params.putString("description", postDescription);
        params.putString("picture", postPicture);
        mFacebook.dialog(LoaderActivity.m_Activity, "feed", params, new Facebook.DialogListener() {
            @Override
            public void onFacebookError(FacebookError error) {
            }

            @Override
            public void onError(DialogError e) {
            }

            @Override
            public void onComplete(Bundle values) {
            }

            @Override
            public void onCancel() {
            }
        });

        return 0;
    }
}
