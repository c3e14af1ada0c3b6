package com.taldetor.facebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid of the pictures posted in the signed-in user's news feed ("me/home"); posts without a
 * picture are left out. A pick returns the picture as "path" to the caller. A Facebook error
 * ends the screen with RESULT_FACEBOOK_ERROR.
 */
public class FacebookGetUserNewFeeds extends FacebookImageByTagActivity {

	@Override
	protected String title() {
		return "News Feed";
	}

	@Override
	protected String graphPath() {
		return "me/home";
	}

	@Override
	protected String emptyText() {
		return "No pictures in your news feed.";
	}

	@Override
	protected FacebookImage toImage(JSONObject item) throws JSONException {
		if (!item.has("picture")) {
			return null;
		}
		FacebookImage image = new FacebookImage();
		image.setImageUrl(item.getString("picture"));
		image.setImageSource(item.getString("picture"));
		return image;
	}
}
