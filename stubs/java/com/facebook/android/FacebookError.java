// Stand-in for the Facebook Android SDK's FacebookError (com.facebook.android.FacebookError): an
// error that the Graph server reported in its answer.
package com.facebook.android;

/**
 * Checked here; the SDK's FacebookError is an unchecked RuntimeException.
 */
public class FacebookError extends Throwable {

	public FacebookError(String message) {
		super(message);
	}
}
