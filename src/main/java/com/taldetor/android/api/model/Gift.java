package com.taldetor.android.api.model;

import org.json.JSONObject;

/**
 * A picture in the gallery, as the gallery server sends it.
 */
public class Gift {

	private String giftUrl;

	public Gift(JSONObject json) {
		// A missing key gives "", not null.
		giftUrl = json.optString("giftUrl");
	}

	/**
	 * The picture's file name, relative to Constants.giftUrl ("gift_7.png").
	 */
	public String getGiftUrl() {
		return giftUrl;
	}
}
