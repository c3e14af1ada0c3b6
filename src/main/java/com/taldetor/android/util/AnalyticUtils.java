package com.taldetor.android.util;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * <p>Provides easy use of 3rd party Analytics utilities (e.g. GanalyticsTracker) </p> 
 */
public class AnalyticUtils {

	private static final String PROP_KEY_GOOGLE_ANALYTICS = "googleAnalytics";
	
	/**
	 * Created lazily on the first getInstance call and kept for the life of the process; later
	 * calls ignore their context argument.
	 */
	private static AnalyticUtils analyticUtils = null;
	
	/* Analytic IDs*/
	private Properties props = new Properties();

	
	private AnalyticUtils(Context context){
		initProperties(context);
	}
	
	/**
	 * Returns static instance of Analytics utils 
	 */
	public static AnalyticUtils getInstance(Context context){
		// The check is not synchronized, so two threads calling this at once on first use can each
		// build an instance.
		if(analyticUtils == null){
			analyticUtils = new AnalyticUtils(context);
		}		
		return analyticUtils;
	}
	
	
	/**
	 * Loads analytic IDs from the taldetor.properties asset.
	 */
	public void initProperties(Context context){
		props = new Properties();
		try {
			// A missing or unreadable taldetor.properties asset becomes an IllegalStateException,
			// so construction fails instead of leaving an empty property set.
			InputStream in = context.getAssets().open("taldetor.properties");
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Tells us if current app uses Google Analytics
	 */
	public boolean isUsingGoogleAnalitics(){
		// Only the presence of the key counts; any value, even an empty one, turns tracking on.
		return (props.getProperty(PROP_KEY_GOOGLE_ANALYTICS, null) != null ) ;
	}
	
	
	/**
	 * Sends GanalyticsTracker pageView expecting that GanalyticTracker was initialized elsewhere
	 * @param url
	 */
	public void trackPageView(String url){
		if(isUsingGoogleAnalitics()){
			// Tracker failures are printed and swallowed so analytics can never break the caller.
			try{
				GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
				tracker.trackPageView(url);
				tracker.dispatch();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	
	}
	/**
	 * Sends GanalyticsTracker trackEvent expecting that GanalyticTracker was initialized elsewhere
	 * @param category
	 * @param action
	 * @param label
	 * @param value
	 */
	public void trackEvent(String category, String action, String label, int value){
		if(isUsingGoogleAnalitics()){
			try{
				GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
				tracker.trackEvent(category, action, label, value);
				tracker.dispatch();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
