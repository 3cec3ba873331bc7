/*
 * Builds a banner ad view inside two nested RelativeLayouts and keeps the shared ad state in
 * static fields. Either init method stores the context and registers interstitialHandler as the
 * AdHandlerData listener. It then starts the background config fetch and info post, creates an
 * auto-refreshing banner and returns the outer container. setAlignRules and setBannerVisible act
 * on adContainerExternal, so they work only after an init call has created it. Each init call
 * replaces the earlier banner and containers.
 */
package com.zaldaren.adOptimizerMarmalade;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.zaldaren.adhandler.AdHandlerData;
import com.zaldaren.adhandler.AdHandlerLayout;
import com.zaldaren.adhandler.adapters.LeadboltAdapter;
import com.zaldaren.adhandler.obj.Gender;

	public class AdOptimizerMarmalade  
	{	  
		/**
		 * adContainerR holds the banner at a capped size, and adContainerExternal wraps it and
		 * carries the gravity that places it.
		 */
		public static RelativeLayout adContainerR = null;
		public static RelativeLayout adContainerExternal = null;
		
		private static AdHandlerLayout banner = null;
		/**
		 * Set by every init call, so the handler always uses the context passed most recently.
		 */
		private static Context _context = null;
	    
		
		/**
		 * Receives the listener messages posted through AdHandlerData; only INTER_AD_LEADBOLT is
		 * acted on, and every other message code is ignored.
		 */
		private static Handler interstitialHandler = new Handler()

	    {
	        public void handleMessage (Message msg)
	        {
	            switch (msg.what)
	            {
	            	case AdHandlerData.INTER_AD_LEADBOLT:
	            	{
	            		LeadboltAdapter.showPushAndIconAds(_context);
	            		break;
	            	}
	            }
	        }
	    };
	    
	    
		/**
		 * Same steps as initAdView, but it passes demographics to the config fetch: true maps to
		 * MALE and false to FEMALE. context must be an Activity, since the banner size lookups
		 * cast it.
		 */
		public static RelativeLayout initAdViewExtended(String account_id, int backgroundColor, int textColor, String position, final Context context, int banner_image_id, boolean gender, int age)
		{
			_context = context;
	      	// The listener is registered before fetchConfig so that the CONFIG_READY message
	      	// posted by the background fetch reaches this handler.
	      	AdHandlerData.setListener(interstitialHandler);
	        AdHandlerData.fetchConfig(context, account_id, gender ? Gender.MALE : Gender.FEMALE, age);
	        AdHandlerData.setBackgroundColor(backgroundColor);
	        AdHandlerData.setTextColor(textColor);
	        AdHandlerData.sendZaldarenInfo(context);
	        
	        banner = new AdHandlerLayout(context, account_id, banner_image_id);
	        banner.setAutoRefresh(true);
	        banner.setFirstAdDelayed(false);
	        banner.setVisibility(AdHandlerLayout.VISIBLE);
	        
	        // prepare container for publisher adview
	        adContainerR = new RelativeLayout(context);
	        
	        adContainerExternal = new RelativeLayout(context);
	        // Must come after adContainerExternal is created, because setAlignRules reads it.
	        setAlignRules(position);
	        
	        // Converts 320x50 dp to pixels, which the next lines cap at 480x75. At density 2.0
	        // this gives 640x100, cut to 480x75; at density 1.0 it stays 320x50.
	        int _width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, context.getResources().getDisplayMetrics());
        	int _height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
        	
        	if(_width > 480) 
        		_width = 480;
            
        	if(_height > 75) 
        		_height = 75;
        	
        	RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	adLayoutParams.width = _width;
        	adLayoutParams.height = _height;        	
            
        	adContainerR.setLayoutParams(adLayoutParams);
        	
        	// The banner's own size is taken from the screen, not from the container cap: its
        	// width is the shorter screen side, e.g. 720 on a 720x1280 screen, while the container
        	// is at most 480 wide.
        	adContainerR.addView(banner, AdHandlerData.getBannerWidth((Activity) context), AdHandlerData.getBannerHeight((Activity) context));
        	        	
        	adContainerExternal.addView(adContainerR);
        	
        	return adContainerExternal;
		}
		
		
		/**
		 * Variant without demographics; the config fetch then uses Gender.UNKNOWN and age 0.
		 */
		public static RelativeLayout initAdView(String account_id, int backgroundColor, int textColor, String position, final Context context, int banner_image_id)
		{
			_context = context;
	      	AdHandlerData.setListener(interstitialHandler);
	        AdHandlerData.fetchConfig(context, account_id);
	        AdHandlerData.setBackgroundColor(backgroundColor);
	        AdHandlerData.setTextColor(textColor);
	        AdHandlerData.sendZaldarenInfo(context);
	        
	        banner = new AdHandlerLayout(context, account_id, banner_image_id);
	        banner.setAutoRefresh(true);
	        banner.setFirstAdDelayed(false);
	        banner.setVisibility(AdHandlerLayout.VISIBLE);
	        
	        // prepare container for publisher adview
	        adContainerR = new RelativeLayout(context);
	        
	        adContainerExternal = new RelativeLayout(context);
	        setAlignRules(position);
	        
	        int _width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, context.getResources().getDisplayMetrics());
        	int _height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
        	
        	if(_width > 480) 
        		_width = 480;
            
        	if(_height > 75) 
        		_height = 75;
        	
        	RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	adLayoutParams.width = _width;
        	adLayoutParams.height = _height;        	
            
        	adContainerR.setLayoutParams(adLayoutParams);
        	
        	adContainerR.addView(banner, AdHandlerData.getBannerWidth((Activity) context), AdHandlerData.getBannerHeight((Activity) context));
        	        	
        	adContainerExternal.addView(adContainerR);
        	
        	return adContainerExternal;
		}

		/**
		 * Matching is exact and case-sensitive, so any other value, e.g. "bottom" or "CENTER",
		 * falls through to top-center; a null ap throws on equals.
		 */
		public static void setAlignRules(String ap) 
		{
			if(ap.equals("BOTTOM")){
				adContainerExternal.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			}
			else if(ap.equals("TOP-LEFT")){
				adContainerExternal.setGravity(Gravity.LEFT | Gravity.TOP);
			}
			else if(ap.equals("TOP-RIGHT")){
				adContainerExternal.setGravity(Gravity.RIGHT | Gravity.TOP);
			}
			else if(ap.equals("BOTTOM-LEFT")){
				adContainerExternal.setGravity(Gravity.LEFT | Gravity.BOTTOM);
			}
			else if(ap.equals("BOTTOM-RIGHT")){
				adContainerExternal.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
			}
			else{// default-banner top
				adContainerExternal.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
			}
			
			// Raises the container in its parent's drawing order and requests a redraw, so the new
			// gravity shows above sibling views.
			adContainerExternal.bringToFront();
			adContainerExternal.invalidate();
			
		}

		
		/**
		 * INVISIBLE hides the banner but keeps its layout space. adContainerExternal must exist,
		 * so an init method has to run first.
		 */
		public static void setBannerVisible(boolean vis)
		{
			if(vis){
				adContainerExternal.setVisibility(View.VISIBLE);
			}
			else {
				adContainerExternal.setVisibility(View.INVISIBLE);	
			}
			
			adContainerExternal.bringToFront();
			adContainerExternal.invalidate();
		}

}
