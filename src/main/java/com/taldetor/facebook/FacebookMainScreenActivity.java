/*
 * Runs the Facebook entry screen: it reads a required app id and an optional token from the
 * launching intent, gets a Facebook instance either from that token or through
 * FacebookLoginManager, fetches the user's profile and shows buttons that open four picture-source
 * activities. A picture path returned by any of them is passed back to this activity's caller. It
 * shares the static Facebook instance, the saved session in SessionStore and the SessionEvents
 * listener lists with the other classes in this package, so logout and invalid-token handling
 * clear all three before finishing with a result code. onCreate must bind the views before initFB
 * runs, because initFB and its callbacks change their visibility.
 */
package com.taldetor.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.L;
import com.taldetor.android.util.NetUtils;
import com.taldetor.facebook.adapter.ImageActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is responsible for allowing user first step initialization for
 * Facebook and user authentication.User can see his account info, scroll
 * himself though different types of albums
 * 
 */

public class FacebookMainScreenActivity extends ImageActivity implements
		View.OnClickListener {

	public static final String TAG = "FacebookMainScreenActivity - ";

	/**
	 * Result code that child activities can return; onActivityResult answers it by logging out.
	 */
	public static final int RESULT_FACEBOOK_ERROR = 123;

	// if access token is invalid
	public static final int RESULT_FACEBOOK_ACCESS_TOKEN_INVALID = 128;
	public static final int RESULT_FACEBOOK_LOGOUT_FINISH = 129;

	/**
	 * Requested only when the login dialog path is taken, that is when no token arrives in the
	 * intent.
	 */
	private static final String[] PERMISSIONS = new String[] { "offline_access",
			"user_photos", "friends_photos", "user_photo_video_tags",
			"read_stream", "publish_stream", };

	public static final int REQUEST_GET_PICTURE_FROM_FACEBOOK_FRIENDS = 44;
	public static final int REQUEST_GET_PICTURE_FROM_FACEBOOK_ALBUMS = 45;
	public static final int REQUEST_GET_PICTURE_FROM_FACEBOOK_TAGGED = 46;
	public static final int REQUEST_GET_PICTURE_FROM_NEW_FEEDS = 47;
	public static final int REQUEST_GET_PICTURE_FROM_FACEBOOK = 48;

	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	Context context;

	public String facebookAppId = "";
	public String facebookToken = null;
	
	/**
	 * Static and created in onCreate on the main thread, so logout callbacks posted to it run
	 * there; a newer instance of this activity replaces it.
	 */
	private static Handler mHandler;

	FacebookAuthListener authListener = null;
	/**
	 * Set by the profile response; it selects result code 128 instead of 129 on logout and keeps
	 * the "Logging out..." text from being shown.
	 */
	private boolean invalidToken = false;

	private Button mLogoutButton;
	private Button mFbMyPhotosButton;
	private Button mFbFriendsAlbumsButton;
	private Button mFbNewFeedsButton;
	private Button mFbMyAlbumsButton;
	private TextView mText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		try {

			GoogleAnalyticsTracker.getInstance().trackPageView("fb_main");
		} catch (Exception e) {
			e.printStackTrace();
		}

		context = this;
		Intent i = getIntent();
		// Without the fbAppId extra the activity fails at once with IllegalStateException; fbToken
		// is optional and its presence picks the branch taken in initFB.
		if (i.hasExtra("fbAppId")) {
			facebookAppId = i.getStringExtra("fbAppId");
			L.d(TAG, "onCreate() - facebookAppId: " + facebookAppId);
		} else
			throw new IllegalStateException();
		if (i.hasExtra("fbToken")) {
			facebookToken = i.getStringExtra("fbToken");
			L.d(TAG, "onCreate() - facebookToken received");
		}

		setContentView(R.layout.fb_first_layout);

		mLogoutButton = (Button) findViewById(R.id.logoutButton);
		mLogoutButton.setVisibility(View.INVISIBLE);

		mFbMyAlbumsButton = (Button) findViewById(R.id.getImageFromMyAlbum);
		mFbMyAlbumsButton.setOnClickListener(this);

		mFbMyPhotosButton = (Button) findViewById(R.id.getImageFromMyTagged);
		mFbMyPhotosButton.setOnClickListener(this);

		mFbFriendsAlbumsButton = (Button) findViewById(R.id.getImageFromFriendsAlbum);
		mFbFriendsAlbumsButton.setOnClickListener(this);

		mFbNewFeedsButton = (Button) findViewById(R.id.getNewFeeds);
		mFbNewFeedsButton.setOnClickListener(this);

		mText = (TextView) findViewById(R.id.friend_name);

		// Created here, on the main thread, so that runnables posted from background request
		// callbacks update views safely on that thread.
		mHandler = new Handler();

		initFB();
	}

	public void initFB() {

		// With a caller-supplied token, the session is built from it, published as the shared
		// instance and saved, so the other activities see it; the logout button appears only after
		// the profile request succeeds.
		if (facebookToken != null) {

			mFacebook = new Facebook();
			mFacebook.setAccessToken(facebookToken);
			mFacebook.setAccessExpires(0);

			FacebookLoginManager.setFb(mFacebook);
			SessionStore.save(mFacebook, this);

			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			mAsyncRunner.request("me", new UserInfoRequestListener());

		} else {
			// May open the login dialog with this activity, whose cancel finishes it.
			FacebookLoginManager.init(PERMISSIONS, facebookAppId, this,
					getApplicationContext());

			mFacebook = FacebookLoginManager.getmFb();
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			L.d(TAG, "facebook : " + mFacebook);
			L.d(TAG, "mFacebook.isSessionValid() before session : "
					+ mFacebook.isSessionValid());

			// Restoring after init gives the instance the stored session; init has already done so
			// for an instance it created.
			SessionStore.restore(mFacebook, this);

			L.d(TAG, "mFacebook.isSessionValid() after session : "
					+ mFacebook.isSessionValid());

			// Listens for a later login only while the session is still invalid, so a successful
			// dialog shows the buttons through FacebookAuthListener.
			if (!mFacebook.isSessionValid()) {
				authListener = new FacebookAuthListener();
				SessionEvents.addAuthListener(authListener);
			}

			// The profile is requested only for a valid session with network access while this
			// activity is not finishing.
			if (mFacebook.isSessionValid() && NetUtils.isNetworkAvailable(this) && !isFinishing()) {
				drawLogoutButton();
				L.d("FacebookMainScreenActivity", "initFB : getUserInfo from onCreate()");
				getUserInfo();
			}
		}

		// All four picker buttons follow the session state at this moment; a later login makes
		// them visible.
		mFbMyAlbumsButton.setVisibility(mFacebook.isSessionValid() ? View.VISIBLE
				: View.INVISIBLE);
		mFbMyPhotosButton.setVisibility(mFacebook.isSessionValid() ? View.VISIBLE
				: View.INVISIBLE);
		mFbFriendsAlbumsButton
				.setVisibility(mFacebook.isSessionValid() ? View.VISIBLE
						: View.INVISIBLE);
		mFbNewFeedsButton.setVisibility(mFacebook.isSessionValid() ? View.VISIBLE
				: View.INVISIBLE);
	}

	private void getUserInfo() {
		mAsyncRunner.request("me", new UserInfoRequestListener());
	}

	public class FacebookAuthListener implements
			SessionEvents.AuthListener {

		@Override
		public void onAuthSucceed() {
			drawLogoutButton();
			mFbMyAlbumsButton.setVisibility(View.VISIBLE);
			mFbMyPhotosButton.setVisibility(View.VISIBLE);
			mFbFriendsAlbumsButton.setVisibility(View.VISIBLE);
			mFbNewFeedsButton.setVisibility(View.VISIBLE);
			getUserInfo();
		}

		@Override
		public void onAuthFail(final String error) {
					// The exact text "Login Canceled." closes the screen; any other error is shown
					// to the user instead.
					runOnUiThread(new Runnable() {
						public void run() {
							if("Login Canceled.".equals(error)){
								finish();
							}else{
								mText.setText("Login Failed: " + error);
							}
						}
					});
		}
	}

	/**
	 * Called after login and again after each profile response, and each call sets a new click
	 * listener on the same button.
	 */
	public void drawLogoutButton() {
		mLogoutButton.setText("Logout");
		mLogoutButton.setVisibility(View.VISIBLE);
		mLogoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// A valid session hides the pickers and logs out remotely; otherwise the activity
				// just finishes with no result set.
				if (mFacebook.isSessionValid()) {
					runOnUiThread(new Runnable() {
						public void run() {
							mFbMyAlbumsButton.setVisibility(View.INVISIBLE);
							mFbMyPhotosButton.setVisibility(View.INVISIBLE);
							mFbFriendsAlbumsButton
									.setVisibility(View.INVISIBLE);
							mFbNewFeedsButton.setVisibility(View.INVISIBLE);
							if (!invalidToken) {
								mText.setText("Logging out...");
							}
						}
					});

					mAsyncRunner.logout(context,
							new FacebookLogoutRequstListener());
				} else {
					L.d("FB session not valid cant' do logouting.");
					finish();
				}
			}
		});
	}

	/**
	 * Runs the local cleanup on the main thread through mHandler: listeners, shared instance and
	 * stored session are cleared, then the result is 128 for an invalid token (skipped if already
	 * finishing) or 129 for a normal logout.
	 */
	private class FacebookLogoutRequstListener extends BaseRequestListener {
		@Override
		public void onComplete(final String response) {
			mHandler.post(new Runnable() {
				public void run() {
					SessionEvents.removeAll();
					FacebookLoginManager.setFb(null);
					SessionStore.clear(getApplicationContext());
					if (invalidToken) {
						if(!isFinishing()){
							Intent i = new Intent();
							setResult(RESULT_FACEBOOK_ACCESS_TOKEN_INVALID, i);
							FacebookMainScreenActivity.this.finish();
						}
						
					} else {
						Intent i = new Intent();
						setResult(RESULT_FACEBOOK_LOGOUT_FINISH, i);
						finish();
					}
				}
			});
		}

		/**
		 * Only logs, so on a failed logout the activity stays open with its picker buttons hidden.
		 */
		@Override
		public void onFacebookError(FacebookError e) {
			L
					.d(TAG,
							"FacebookLogoutRequstListener : onFacebookError");
			L.d(TAG, e.getMessage());
		}
	}

	/**
	 * Tells an invalid token apart from success by the error message. For example "Error
	 * validating access token: ..." sets invalidToken; a session from login or storage is then
	 * logged out remotely, while a caller-supplied token is cleared locally and 128 is returned at
	 * once. Other error messages change nothing.
	 */
	public class UserInfoRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(final String response) {
			try {

				JSONObject jsonObj = new JSONObject(response);

				if (jsonObj.has("error")) {
					jsonObj = jsonObj.getJSONObject("error");
					String errorMessage = jsonObj.getString("message");
					System.out
							.println("FacebookMainScreenActivity : UserInfoRequestListener - errorMessage = "
									+ errorMessage);

					// it has an error
					if (errorMessage.contains("validating access token")
							|| errorMessage.contains("Invalid access token")) {
						invalidToken = true;
						System.out
								.println("UserInfoRequestListener : invalid access token.");
						if (facebookToken == null) {
							mAsyncRunner.logout(context,
									new FacebookLogoutRequstListener());
						} else {
							SessionEvents.removeAll();
							FacebookLoginManager.setFb(null);
							SessionStore.clear(getApplicationContext());
							Intent i = new Intent();
							setResult(RESULT_FACEBOOK_ACCESS_TOKEN_INVALID, i);
							finish();
						}

					}
				} else {
					// A response with no error object clears the invalid flag and shows the user's
					// name with the logout button.
					invalidToken = false;
					final String name = Util.parseJson(response)
							.getString("name");

					FacebookMainScreenActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							try {
								mText.setText(name);
								drawLogoutButton();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (FacebookError e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity with whatever result was set so far, and the key is still
		// passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.getImageFromMyAlbum:
			openMyAlbumsActivity();
			break;
		case R.id.getImageFromMyTagged:
			openMyPhotosActivity();
			break;
		case R.id.getImageFromFriendsAlbum:
			openFrendsAlbumsActivity();
			break;
		case R.id.getNewFeeds:
			openNewFeedsActivity();
			break;
		}

	}

	/**
	 * Each picker opens only when the network is available; otherwise the tap does nothing.
	 */
	public void openMyAlbumsActivity() {

		if (NetUtils.isNetworkAvailable(this)) {
			Intent i = new Intent(context, FacebookMyAlbumsActivity.class);
			this.startActivityForResult(i,
					REQUEST_GET_PICTURE_FROM_FACEBOOK_ALBUMS);
		}

	}

	public void openMyPhotosActivity() {

		if (NetUtils.isNetworkAvailable(this)) {
			Intent i = new Intent(context, FacebookImageByTagActivity.class);
			this.startActivityForResult(i, REQUEST_GET_PICTURE_FROM_FACEBOOK_TAGGED);
		}

	}

	public void openFrendsAlbumsActivity() {

		if (NetUtils.isNetworkAvailable(this)) {
			Intent i = new Intent(context, FacebookFriendsActivity.class);
			this.startActivityForResult(i,
					REQUEST_GET_PICTURE_FROM_FACEBOOK_FRIENDS);
		}

	}

	public void openNewFeedsActivity() {

		if (NetUtils.isNetworkAvailable(this)) {
			Intent i = new Intent(context, FacebookGetUserNewFeeds.class);
			this.startActivityForResult(i, REQUEST_GET_PICTURE_FROM_NEW_FEEDS);
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK with data from any of the four picker requests forwards its "path" extra to
		// this activity's caller and closes this screen.
		switch (resultCode) {
		case RESULT_OK: {
			switch (requestCode) {
			case REQUEST_GET_PICTURE_FROM_FACEBOOK_ALBUMS:
			case REQUEST_GET_PICTURE_FROM_FACEBOOK_FRIENDS:
			case REQUEST_GET_PICTURE_FROM_FACEBOOK_TAGGED:
			case REQUEST_GET_PICTURE_FROM_NEW_FEEDS:
				if (data != null) {
					String path = data.getExtras().getString("path");

					Intent i = new Intent();
					i.putExtra("path", path);

					setResult(RESULT_OK, i);
					finish();
				}
				break;

			}
			break;
		}
		}

		// An error from a child logs out the shared instance if it is valid; the logout listener
		// then finishes with 128 or 129 depending on invalidToken.
		if (resultCode == RESULT_FACEBOOK_ERROR) {
			runOnUiThread(new Runnable() {
				public void run() {
					final Facebook facebook = FacebookLoginManager.getmFb();

					if (facebook != null && facebook.isSessionValid()) {

						SessionEvents.onLogoutBegin();
						AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(
								facebook);
						asyncRunner.logout(context,
								new FacebookLogoutRequstListener());
					} else {
						System.out.println("FB session not valid ");
					}

				}
			});

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

}
