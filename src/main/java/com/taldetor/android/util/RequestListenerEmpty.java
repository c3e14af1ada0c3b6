package com.taldetor.android.util;

/**
 * Listener of an asynchronous request that does nothing by default; callers override what they
 * need. onComplete gets the answer, or null when the request failed.
 */
public class RequestListenerEmpty<T> {

	/**
	 * The default ignores the answer, so a bare instance fires and forgets.
	 */
	public void onComplete(T result) {
	}
}
