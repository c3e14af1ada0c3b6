package com.taldetor.android;

/**
 * Values the library keeps for the running app.
 */
public class SinPreferenceManager {

	/** Number of fans the server reported for this app the last time the user became a fan. */
	public static int fanUsers = 0;
}
