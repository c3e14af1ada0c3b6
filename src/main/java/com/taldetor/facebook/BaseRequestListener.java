package com.taldetor.facebook;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.taldetor.android.L;

/**
 * A request listener whose failure is only logged; subclasses read the answer in onComplete.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	/**
	 * Only logs. The screen that made the request is not told of the failure.
	 */
	public void onFacebookError(FacebookError e) {
		L.d("BaseRequestListener", "Facebook request failed: " + e.getMessage());
	}
}
