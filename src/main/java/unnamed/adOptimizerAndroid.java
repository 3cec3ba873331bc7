/*
 * Bridges native calls to the ad optimizer banner. Each method posts its work to the activity's UI
 * thread and returns 0 at once, before that work has run. InitAdView or initAdViewExtended builds
 * the ad view, keeps it in adView and adds it to the activity as a full-size content view.
 * ShowAds, HideAds and setBannerRules then act on the banner through the library's static methods
 * rather than through adView. Because the work is queued, adView stays null until the UI thread
 * runs the init task.
 */
package unnamed;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.zaldaren.adOptimizerMarmalade.AdOptimizerMarmalade;

class adOptimizerAndroid {

     /**
      * Assigned only inside the UI-thread tasks; each init call replaces it with the newest view.
      */
     RelativeLayout adView = null;
     public int InitAdView(final String _sn,final int _cbg ,final int _ctext,final String _ar,final int _id)
     {
    	 LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
             public void run() {
           	adView = AdOptimizerMarmalade.initAdView(_sn, _cbg, _ctext, _ar, LoaderActivity.m_Activity, _id);
           	// Each init call adds another view to the content, sized to match the parent in both
           	// directions.
           	LoaderActivity.m_Activity.addContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

             }
         });

    	// The 0 comes back before the queued task runs, so it does not report whether the view was
    	// created.
    	return 0;
     }
     

   public int initAdViewExtended(final String _sn,final int _cbg ,final int _ctext,final String _ar,final int _id,final boolean _gender,final int _age)
     {

    	 LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
             public void run() {
           	adView = AdOptimizerMarmalade.initAdViewExtended(_sn, _cbg, _ctext, _ar, LoaderActivity.m_Activity, _id, _gender, _age);
           	LoaderActivity.m_Activity.addContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
             }
         });
    	

    	return 0;
     }
     

     
     public int ShowAds()
     {
        LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
            public void run() {
                AdOptimizerMarmalade.setBannerVisible(true);
                // Invalidating the root view asks for a redraw, so the visibility change shows on
                // screen.
                LoaderActivity.m_Activity.findViewById(android.R.id.content).getRootView().invalidate();
            }
        });
     return 0;
     }
     
     public int HideAds()
     {
       LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
          public void run() {
              AdOptimizerMarmalade.setBannerVisible(false);
          }
      });
     return 0;
     }
     
      public int setBannerRules(final String rules)
     {
      LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
          public void run() {
              AdOptimizerMarmalade.setAlignRules(rules);
          }
      });

     return 0;
     }

}
