// Stand-in for the Facebook Android SDK's Facebook class (com.facebook.android.Facebook), which no
// package registry serves. It holds the session (access token and expiry). Its login, authorize,
// shows no dialog: it grants the session of the stand-in server's signed-in user (LOGIN_TOKEN,
// which stubs.GraphStub knows) and reports it to the listener on the main thread, as a login
// dialog would once it closes.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Facebook {

	/** The token that the stand-in login grants; the stand-in Graph server knows it. */
	public static final String LOGIN_TOKEN = "stand-in-login-token";

	private String accessToken = null;
	private long accessExpires = 0;

	/** The outcome of a login dialog. */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	/** The time in milliseconds the session ends at; 0 is a session that does not end. */
	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** Grants the session once the caller's current step is done, then calls onComplete. */
	public void authorize(Activity activity, String appId, String[] permissions, final DialogListener listener) {
		// The activity, app id and permissions are ignored; unlike the SDK, no dialog opens and
		// every call succeeds.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				setAccessToken(LOGIN_TOKEN);
				setAccessExpires(0);
				Bundle values = new Bundle();
				values.putString("access_token", LOGIN_TOKEN);
				values.putString("expires_in", "0");
				listener.onComplete(values);
			}
		});
	}
}
