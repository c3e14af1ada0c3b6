/*
 * Keeps one shared list of promoted apps, built from JSON entries. getPromoApps fills a fresh list
 * from the cached array at once. When the network is up, it also starts a thread that queries the
 * server, drops entries whose package is installed or is this app's own, stores the rest as the
 * new cache and posts a swap of the list through the Handler. Each time a list is set,
 * loadPromoAppResources starts another thread that downloads the icon and screenshot into each
 * PromoApp, and getRandomApp picks from whichever list is current. The Handler binds to the Looper
 * of the thread that runs the constructor, so getContext must first be called on a Looper thread
 * such as the main one.
 */
package com.taldetor.android.promo;

import android.content.Context;
import android.os.Handler;

import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.util.JsonPersister;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide promo list holder. Cached JSON is used at once; a network refresh runs on a
 * background thread and replaces the list on the main thread.
 */
public class PromoManager {
	/*********************************** Fields ************************************/
	private final String MARKET_URL						= "https://market.example/android/market";
	private final String SERVER_URL						= "https://promo.example/android/promo/index.php";
	
	private final String PROMO_APPS_JSON_ARRAY_KEY		= "promo_apps_response";
		
	private ArrayList<PromoApp> promoApps				= null;
	private Handler handler								= null;
	/**
	 * Set by getPromoApps; isJSONValid and clearCache read it, so they need that call first.
	 */
	private Context appContext							= null;
	
	private	JsonPersister jsonHolder					= new JsonPersister();
	
	/**************************** Initializer's & Singleton *************************/
	private static PromoManager context;
	/**
	 * Creates the shared instance on the first call and returns the same one afterwards.
	 */
	public static PromoManager getContext() {
		if (context == null) {
			context = new PromoManager();
		}
		
		return context;
	}

	public PromoManager() {
		if(handler == null) {
			handler = new Handler();
		}
	}
	
	/********************************* Getter's & Setter's ***********************************/
	public ArrayList<PromoApp> getPromoApps() {
		return promoApps;
	}
	
	/************************************* Methods *******************************************/
	public void getPromoApps(final Context appContext, final String appType, final String configVersion, final String appId) {
    	
		this.appContext = appContext;
		
    	// The cache loop below fills this new list; the fetch thread builds its own and swaps it in.
    	promoApps = new ArrayList<PromoApp>();
    	
    	/* get cached resp json from jsonHolder */
    	JSONArray respJSON = jsonHolder.getJsonArrayForKey(appContext, PROMO_APPS_JSON_ARRAY_KEY, null);
    	L.d("Json from chache---- ", respJSON);
    	try {
    		// The refresh thread starts before the cache is copied into the list, and its result
    		// arrives only through the Handler post, so on the main thread it lands after this
    		// method returns.
    		if (NetUtils.isNetworkAvailable(appContext)) {
	    		Thread t = new Thread() {
	                public void run() {
	        			try {
		    				// The query is SERVER_URL?appType=..&configVersion=..&appId=.., with
		    				// each value form-encoded, so "a b" is sent as a+b.
		    				JSONArray serverJSON = NetUtils.getToJsonArray(SERVER_URL + 
		    						"?appType=" + URLEncoder.encode(appType) +
		    						"&configVersion=" + URLEncoder.encode(configVersion) + 
		    						"&appId=" + URLEncoder.encode(appId));
		    				L.d("Json from request ---- ", serverJSON);
		    				
		    				// A null response leaves both the cache and the current list as they
		    				// were.
		    				if (serverJSON == null)
		    					return;
		    				
		    				JSONArray respJSON = new JSONArray();
	    					for (int i = 0; i < serverJSON.length(); ++i) {
	    						JSONObject appJSON = serverJSON.getJSONObject(i);
	    						// getString throws when an entry has no package; the catch below
	    						// then drops the whole refresh, including the cache write.
	    						if (!Utils.isAppInstalled(appContext, appJSON.getString("package")) && !appContext.getPackageName().equals(appJSON.getString("package"))) 
	    							respJSON.put(appJSON);
	    					}
		    				// An empty result is stored as null, so isJSONValid then reports false
		    				// and the next getPromoApps finds no cache.
		    				jsonHolder.putJsonArrayForKey(appContext, PROMO_APPS_JSON_ARRAY_KEY, (respJSON.length() == 0 ? null : respJSON));
		    				// These entries replace the cached ones. The swap runs on the main thread,
		    				// which reads the list, so no list changes once another thread sees it.
		    				final ArrayList<PromoApp> fetched = new ArrayList<PromoApp>();
		    				for (int i = 0; i < respJSON.length(); ++i) {
		    					fetched.add(jsonToApp(respJSON.getJSONObject(i)));
		    				}
		    				
		    				handler.post(new Runnable() {
		    					public void run() {
		    						promoApps = fetched;
		    						loadPromoAppResources();
		    					}
		    				});
	        			} catch (Exception e) {
	        				e.printStackTrace();
	        			}
	                }
	    		};
	    		t.start();
    		}    		
    		
    		// With no cache the new list stays empty until the refresh, if any, posts its own.
    		if (respJSON != null) {
				for (int i = 0; i < respJSON.length(); ++i) {
					promoApps.add(jsonToApp(respJSON.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			// A bad cached entry stops the loop; entries added before it stay, and the finally
			// block still starts the image downloads.
			e.printStackTrace();
		} finally {
			/* load app res. */
			loadPromoAppResources();
		}
    }
	
	public boolean isJSONValid() {
		// True only when a non-null array is stored under the cache key.
		return jsonHolder.getJsonArrayForKey(appContext, PROMO_APPS_JSON_ARRAY_KEY, null) == null? false : true;
	}
	
	public void clearCache() {
		jsonHolder.putJsonArrayForKey(appContext, PROMO_APPS_JSON_ARRAY_KEY, null);
	}
	
	private PromoApp jsonToApp(final JSONObject json) {
		PromoApp app = new PromoApp();
		
		app.setAppName(json.optString("app_name"));
		app.setAppUid(json.optString("app_uid"));
		app.setAppPackage(json.optString("package"));
		app.setMessage(json.optString("message"));
		
		// URLs come only from the package: package a.b gives MARKET_URL/a.b/icon.png and
		// MARKET_URL/a.b/screenshot_promo.jpg. Through optString, missing keys read as empty
		// strings.
		app.setIconUrl(MARKET_URL + "/" + app.getAppPackage() + "/" + "icon.png");
		app.setScreenshotUrl(MARKET_URL + "/" + app.getAppPackage() + "/" + "screenshot_promo.jpg");
		
		return app;
	}
	
	private void loadPromoAppResources() {		
		// The thread walks this local reference, so a later swap of the field does not change the
		// list it iterates; the images are set in place on the shared PromoApp objects.
		final ArrayList<PromoApp> promoApps = this.promoApps;
		Thread t = new Thread() {
			public void run() {
				
				for (int i = 0; i < promoApps.size(); ++i) {
					PromoApp app = promoApps.get(i);
					
					SinContext.getContext().getSigner();
						
					app.setIconDrawable(NetUtils.downloadImage(app.getIconUrl(), true));
					
					app.setScreenshotDrawable(NetUtils.downloadImage(app.getScreenshotUrl(), true));
				}
			}
		};
		t.start();
	}
	
	public PromoApp getRandomApp() {
		PromoApp app = null;		
		if (promoApps != null && promoApps.size() != 0) {
			// getRandom(0, size) keeps the index within 0..size-1; for example, size 3 yields 0, 1
			// or 2.
			app = promoApps.get(PromoManager.getRandom(0, promoApps.size()));
		} 
		
		return app;
	}
	
    private static int getRandom(int min, int max) {
        // Math.random() lies in [0,1), so for min 0 and max 3 the product truncates to 0, 1 or 2.
        int randomNum = min + (int)(Math.random() * max);
        if(randomNum < 0 || randomNum > max)
        	randomNum = min;
        return randomNum;
    }
}
