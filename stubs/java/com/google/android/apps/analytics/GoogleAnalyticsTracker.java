// Stand-in for the Google Analytics for Android SDK tracker
// (com.google.android.apps.analytics.GoogleAnalyticsTracker), which no package registry serves.
// It queues the page views and events it is given and, on dispatch, writes them to the log and
// empties the queue; it sends nothing over the network.
package com.google.android.apps.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";

	private static GoogleAnalyticsTracker instance;

	private final List<String> pending = new ArrayList<String>();

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	public synchronized void trackPageView(String pageUrl) {
		pending.add("pageview " + pageUrl);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		pending.add("event " + category + "/" + action + "/" + label + "/" + value);
	}

	/** Logs the queued hits; false when there was nothing to send. */
	public synchronized boolean dispatch() {
		if (pending.isEmpty()) {
			return false;
		}
		for (String hit : pending) {
			Log.i(TAG, "dispatch " + hit);
		}
		pending.clear();
		return true;
	}
}
