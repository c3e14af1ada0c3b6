package com.taldetor.android.api;

/**
 * Addresses of the maker's gallery server.
 */
public class Constants {

	/** The gallery server's API. */
	public static final String serverUrl = "http://gallery.example/android/gallery/";

	/** The base of every picture's URL: a gift's url is relative to it. */
	public static final String giftUrl = serverUrl + "gifts/";
}
