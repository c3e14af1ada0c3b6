package com.taldetor.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.android.Util;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Clears cookies, the stored session and the shared Facebook instance on the device only, with no
 * server request, then returns RESULT_OK to the caller at once.
 */
public class FacebookLogoutLocallyActivity extends Activity {
	public static final String TAG = "FacebookLogoutLocallyActivity - ";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		try {
			GoogleAnalyticsTracker.getInstance().trackPageView("fb_logout_locally");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Clearing cookies as well as the store keeps the login dialog from silently signing the
		// same account back in.
		Util.clearCookies(this);
		SessionStore.clear(getApplicationContext());
		FacebookLoginManager.setFb(null);
		setResult(RESULT_OK);
		finish();
	}
}
