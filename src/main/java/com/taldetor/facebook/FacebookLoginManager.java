package com.taldetor.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.taldetor.android.L;

/**
 * This class is used for initialization of SessionListener and Facebook
 *
 */

public class FacebookLoginManager {

	private static String mAppId;
	private static String[] mPermissions;

	private static SessionListener 	mSessionListener = new SessionListener();
	
	private static Context mContext;
	private static Activity mActivity;
	private static Facebook mFb;
	/**
	 * Stores the caller's arguments in static fields that later callbacks read, so a second call
	 * replaces the activity that a cancelled login will finish. A new Facebook is created only
	 * when none exists or its session is invalid, and it is given the stored session; a valid one
	 * is kept and no dialog is shown.
	 */
	public static void init(String[] permissions, String pAppId,
			Activity pLoginActivity, Context context) {
		mPermissions = permissions;
		mContext = context;
		mAppId = pAppId;
		mActivity = pLoginActivity;
		try {
			// Removing before adding keeps the shared listener registered once even when init runs
			// repeatedly.
			SessionEvents.removeAuthListener(mSessionListener);
			SessionEvents.removeLogoutListener(mSessionListener);
		} catch (Exception e) {
			e.printStackTrace();
		}

		SessionEvents.addAuthListener(mSessionListener);
		SessionEvents.addLogoutListener(mSessionListener);
		
		if (mFb == null  || !mFb.isSessionValid()) {
			L.d("FacebookLoginManager", "init() fb session is not valid i.e. crete new new Facebook();");
			mFb = new Facebook();
			SessionStore.restore(mFb, mContext);

			if (!mFb.isSessionValid()) {
				mFb.authorize(mActivity, mAppId, mPermissions,
						new LoginDialogListener());
			}
		}

	}
	
	/**
	 * Like init but never opens the login dialog; it only registers listeners and makes sure a
	 * Facebook instance exists.
	 */
	public static void initFb(String[] permissions, String pAppId,
			Activity pLoginActivity) {
		try {
			SessionEvents.removeAuthListener(mSessionListener);
			SessionEvents.removeLogoutListener(mSessionListener);
		} catch (Exception e) {
			e.printStackTrace();
		}

		SessionEvents.addAuthListener(mSessionListener);
		SessionEvents.addLogoutListener(mSessionListener);
		
		if (mFb == null  || !mFb.isSessionValid()) {
			mFb = new Facebook();
		}

	}
	
	
	
			
	public static Facebook getmFb(){
		return mFb;
	}
	
	public static void setFb(Facebook fb){
		mFb = fb;
	}

	

	private static class SessionListener implements SessionEvents.AuthListener,
			SessionEvents.LogoutListener {

		@Override
		public void onAuthSucceed() {
			L.d("FacebookLoginManager : SessionListener", "onAuthSucceed() - ");
			// Saves the static instance, so an instance installed by setFb after init is the one
			// persisted.
			SessionStore.save( mFb, mContext);

		}

		@Override
		public void onAuthFail(String error) {

		}

		@Override
		public void onLogoutBegin() {

		}

		@Override
		public void onLogoutFinish() {
			System.out.println("FacebookLoginManager : SessionListener : onLogoutFinish() - ");
			SessionStore.clear(mContext);
			
		}

	}

	private static class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();

		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		/**
		 * Cancelling drops every session listener and closes the activity passed to the last init
		 * call.
		 */
		public void onCancel() {
			SessionEvents.removeAll();
			mActivity.finish();
		}
	}

	


}
