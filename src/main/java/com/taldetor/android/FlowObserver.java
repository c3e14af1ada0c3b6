package com.taldetor.android;

/**
 * Lets a caller's flow go on once a step that waits for the user (e.g. an update dialog) is done.
 */
public interface FlowObserver {

	/**
	 * Called once the waiting step is done; data is whatever that step passes on.
	 */
	public void onContinue(Object data);
}
