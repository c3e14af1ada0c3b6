/*
 * Runs a Facebook sign-up and returns the user's profile to the calling activity as its result.
 * onCreate reads the app id from the intent. initFB first logs out any valid session, whether held
 * by FacebookLoginManager or restored from SessionStore. Only after that logout completes does
 * initFBLogin register the auth listener. On auth success, getUserInfo asks the Graph API for "me"
 * and packs id, name, link, email and access token into a RESULT_OK intent. Any failure, or the
 * back key, sets RESULT_CANCELED instead.
 */
package com.taldetor.facebook.taldetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.taldetor.android.L;
import com.taldetor.facebook.BaseRequestListener;
import com.taldetor.facebook.FacebookLoginManager;
import com.taldetor.facebook.R;
import com.taldetor.facebook.SessionEvents;
import com.taldetor.facebook.SessionStore;

import org.json.JSONException;
import org.json.JSONObject;

public class TaldetorSignupViaFacebookActivity extends Activity {
	
	public static final String TAG = "TaldetorSignupViaFacebookActivity - ";
	
    // Facebook application id, passed in through the "fbAppId" intent extra
    public String fbAppId = "";

    /**
     * Requested when FacebookLoginManager is initialised; "email" is what lets the "me" response
     * carry the email field that GetUserInfoRequestListener requires.
     */
    private static final String[] PERMISSIONS =
        new String[] {"offline_access",
        			  "user_photo_video_tags",
        			  "user_photos",
        			  "friends_photos",
        			  "read_stream",
        			  "publish_stream",
        			  "email"};
    
    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;
    
    /**
     * Static, so every instance shares it; logout callbacks are posted through it rather than run
     * on the request thread.
     */
    private static Handler mHandler = new Handler();
    TaldetorSignupViaFacebookAuthListener authListener = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			  			 WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	Intent argIntent = getIntent();
    	if (argIntent.hasExtra("fbAppId")) {
    		fbAppId = argIntent.getStringExtra("fbAppId");
    	} else {
    		L.d(TAG, "facebook app id must be.");
    		// Thrown from onCreate, this ends the process's activity launch with a crash, so the
    		// caller gets no result at all.
    		throw new IllegalStateException();
    	}
    	
    	L.d(TAG, "onCreate() - fbAppId: " + fbAppId);
    	
    	setContentView(R.layout.fb_main_layout);
    	findViewById(R.id.logoutButton).setVisibility(View.INVISIBLE);
    	
    	initFB();
    }
    
    private void initFB() {
    	Facebook fb = FacebookLoginManager.getmFb();
    	// On a new start a stored session counts as a prior one too.
    	if (fb == null) {
    		fb = new Facebook();
    		SessionStore.restore(fb, getApplicationContext());
    	}
    	
    	if (fb != null && fb.isSessionValid()) {
    		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(fb);
    		// Login is deferred until this logout finishes; its listener continues with
    		// initFBLogin.
    		asyncRunner.logout(this, new TaldetorSignupViaFacebookLogoutRequstListener());
    	} else {
    		initFBLogin();
    	}
    }
    
    private void initFBLogin() {
    	// Must run before getmFb, because mFacebook and mAsyncRunner are built from the instance
    	// the manager holds after init.
    	FacebookLoginManager.init(PERMISSIONS, fbAppId, this, getApplicationContext());
        // Initiate a Facebook instance
        mFacebook = FacebookLoginManager.getmFb();
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        
        authListener = new TaldetorSignupViaFacebookAuthListener();
        // Kept in a field so onDestroy can unregister exactly this instance.
        SessionEvents.addAuthListener(authListener);
    }
    
    private class TaldetorSignupViaFacebookLogoutRequstListener extends BaseRequestListener {
        public void onComplete(String response) {
            // callback should be run in the original thread, 
            // not the background thread
            mHandler.post(new Runnable() {
                public void run() {            			
                    // Runs before initFBLogin so that clearing listeners cannot drop the new
                    // authListener that initFBLogin adds.
                    SessionEvents.removeAll();
                    FacebookLoginManager.setFb(null);
                    SessionStore.clear(getApplicationContext());
                    initFBLogin();
                }
            });
        }
        
        public void onFacebookError(FacebookError e) {
        	// A fresh listener is used because authListener is still null here; it is only
        	// assigned in initFBLogin, after logout succeeds.
        	new TaldetorSignupViaFacebookAuthListener().onAuthFail(e.getMessage());
        }
    }
    
    private class TaldetorSignupViaFacebookAuthListener implements SessionEvents.AuthListener {

        public void onAuthSucceed() {
        	L.d(TAG, "TaldetorSignupViaFacebookAuthListener : onAuthSucceed");
            getUserInfo();
        }

        public void onAuthFail(String error) {
        	// Can be reached from the background request thread, via GetUserInfoRequestListener,
        	// so the result is set and finish called on the UI thread.
        	TaldetorSignupViaFacebookActivity.this.runOnUiThread(new Runnable() {
				
				public void run() {
					L.d(TAG, "TaldetorSignupViaFacebookAuthListener : onAuthFail");
					
					Intent resultIntent = new Intent();
		        	setResult(RESULT_CANCELED, resultIntent);
		        	finish();
				}
			});
        	
        }
    }
    
    private void getUserInfo() {
    	// Asynchronous GET with no parameters; the response arrives on a background thread in
    	// GetUserInfoRequestListener.
    	mAsyncRunner.request("me", new Bundle(), "GET", new GetUserInfoRequestListener());
    }
    
    private class GetUserInfoRequestListener extends BaseRequestListener {
        public void onComplete(final String response) {
			try {
				JSONObject json = Util.parseJson(response);
				final String userId = json.getString("id");
				final String userName = json.getString("name");
				final String userProfileUrl = json.getString("link");
				// A missing "email" key throws JSONException, which ends the activity as a failed
				// login does.
				final String userEmail = json.getString("email"); // requires permission
				
				TaldetorSignupViaFacebookActivity.this.runOnUiThread(new Runnable() {
					
					public void run() {
						Intent resultIntent = new Intent();
						resultIntent.putExtra("userId", userId);
			        	resultIntent.putExtra("userName", userName);
			        	resultIntent.putExtra("userProfileUrl", userProfileUrl);
			        	resultIntent.putExtra("userEmail", userEmail);
			        
			        	// The token is read from mFacebook when the result is built, after
			        	// authentication has succeeded.
			        	resultIntent.putExtra("userAccessToken", mFacebook.getAccessToken());
			        	setResult(RESULT_OK, resultIntent);
			        	finish();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				// Both parse failures and Facebook errors end the activity with RESULT_CANCELED
				// through the same path as a failed login.
				authListener.onAuthFail(e.getMessage());
			} catch (FacebookError e) {
				e.printStackTrace();
				authListener.onAuthFail(e.getMessage());
			}
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	// Only records the cancelled result; returning the superclass value lets normal back
    	// handling close the activity.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		Intent resultIntent = new Intent();
        	
        	setResult(RESULT_CANCELED, resultIntent);
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// authListener is null if the activity is destroyed before logout completed and login was
		// set up.
		SessionEvents.removeAuthListener(authListener);
	}
}
