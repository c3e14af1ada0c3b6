// Stand-in for the Facebook Android SDK's AsyncFacebookRunner (com.facebook.android.AsyncFacebookRunner):
// runs Graph requests and the logout on a background thread and hands the answer to a listener.
// Requests go over HTTPS to graph.facebook.com (the stand-in server), with the session's token.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class AsyncFacebookRunner {

	/** Receives the answer of a request, on the request's background thread. */
	public interface RequestListener {
		/** The answer's body as the server sent it, an error body included. */
		void onComplete(String response);

		/** The request could not be made or read. */
		void onFacebookError(FacebookError e);
	}

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener) {
		new Thread() {
			public void run() {
				if (fb.getAccessToken() != null) {
					parameters.putString("access_token", fb.getAccessToken());
				}
				parameters.putString("format", "json");
				String response;
				try {
					response = Util.openUrl("https://graph.facebook.com/" + graphPath, httpMethod, parameters);
				} catch (IOException e) {
					listener.onFacebookError(new FacebookError(e.toString()));
					return;
				}
				listener.onComplete(response);
			}
		}.start();
	}

	/** Ends the session on this device: clears the cookies and the token, then answers "true". */
	public void logout(final Context context, final RequestListener listener) {
		// The SDK's logout also asks the server to expire the session; this one calls no server
		// and always answers "true".
		Util.clearCookies(context);
		new Thread() {
			public void run() {
				fb.setAccessToken(null);
				fb.setAccessExpires(0);
				listener.onComplete("true");
			}
		}.start();
	}
}
