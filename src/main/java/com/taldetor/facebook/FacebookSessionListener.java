package com.taldetor.facebook;

/**
 * Told by FacebookCheckAppLike and FacebookGetRandomFriends whether the stored session worked;
 * with a valid one their answer is ready to read.
 */
public interface FacebookSessionListener {

	/**
	 * The stored session worked, and the answer can be read.
	 */
	public void onSessionValid();

	public void onSessionInvalid();
}
