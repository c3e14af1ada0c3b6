package com.taldetor.android;

import android.util.Log;

/**
 * Short log calls for the library. A debug call with a tag joins the rest of its arguments into
 * one message, so L.d(TAG, "value:", value) logs "value:" followed by value.
 */
public class L {

	public static final String LOGTAG = "Taldetor";

	public static void d(String msg) {
		Log.d(LOGTAG, msg);
	}

	/**
	 * Parts are joined with no separator, and a null part appears as "null".
	 */
	public static void d(String tag, Object... parts) {
		StringBuilder msg = new StringBuilder();
		for (Object part : parts) {
			msg.append(part);
		}
		Log.d(tag, msg.toString());
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	/**
	 * Logged under LOGTAG.
	 */
	public static void e(String msg, Throwable e) {
		Log.e(LOGTAG, msg, e);
	}

	public static void e(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
