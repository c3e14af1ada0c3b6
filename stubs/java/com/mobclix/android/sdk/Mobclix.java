// Stand-in for the Mobclix ads SDK for Android (com.mobclix.android.sdk.Mobclix), which no
// package registry serves. It keeps the ad session of each activity between onCreate and onStop
// and logs it; it shows no ads and makes no network calls.
package com.mobclix.android.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class Mobclix {

	private static final String TAG = "Mobclix";

	private static final Set<String> sessions = new HashSet<String>();

	public static synchronized void onCreate(Activity activity) {
		sessions.add(activity.getClass().getName());
		Log.i(TAG, "session started for " + activity.getClass().getName() + ", open sessions: " + sessions);
	}

	public static synchronized void onStop(Activity activity) {
		sessions.remove(activity.getClass().getName());
		Log.i(TAG, "session stopped for " + activity.getClass().getName() + ", open sessions: " + sessions);
	}
}
