package com.taldetor.android.api.controller;

import com.taldetor.android.L;
import com.taldetor.android.api.Constants;
import com.taldetor.android.api.model.Gift;
import com.taldetor.android.util.NetUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the pictures of the gallery server. The requests block, so call them off the UI thread.
 * A failed request leaves the answer's map empty.
 */
public class GiftController {

	private static final String TAG = "GiftController - ";

	/**
	 * One page of the public gallery galleryName: "gallery" (the gifts), "page" (the page served)
	 * and "total" (the number of gifts in the gallery).
	 */
	public HashMap<String, Object> loadGallery(int page, int limit, String galleryName) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		try {
			// A null galleryName throws inside the try and gives an empty map.
			JSONObject json = get("gallery.php?page=" + page + "&limit=" + limit + "&galleryName=" + URLEncoder.encode(galleryName, "UTF-8"));
			result.put("gallery", toGifts(json.getJSONArray("gallery")));
			result.put("page", json.getInt("page"));
			result.put("total", json.getInt("total"));
		} catch (Exception e) {
			L.d(TAG, "loadGallery() failed: ", e);
		}
		return result;
	}

	/**
	 * The profile's gifts in galleryName: "uploadedGifts" (its own) and "receivedGifts" (sent to it).
	 */
	public HashMap<String, ArrayList<Gift>> loadGifts(int profileId, String galleryName) {
		HashMap<String, ArrayList<Gift>> result = new HashMap<String, ArrayList<Gift>>();
		try {
			JSONObject json = get("gifts.php?profileId=" + profileId + "&galleryName=" + URLEncoder.encode(galleryName, "UTF-8"));
			result.put("uploadedGifts", toGifts(json.getJSONArray("uploadedGifts")));
			// A failure here leaves "uploadedGifts" in the map without "receivedGifts".
			result.put("receivedGifts", toGifts(json.getJSONArray("receivedGifts")));
		} catch (Exception e) {
			L.d(TAG, "loadGifts() failed: ", e);
		}
		return result;
	}

	private static JSONObject get(String path) throws IOException, JSONException {
		Scanner scanner = new Scanner(NetUtils.fetch(Constants.serverUrl + path), "UTF-8");
		try {
			// "\\A" reads the whole stream as one token; an empty body throws
			// NoSuchElementException, which the callers catch.
			return new JSONObject(scanner.useDelimiter("\\A").next());
		} finally {
			// Closing the scanner also closes the stream from fetch.
			scanner.close();
		}
	}

	private static ArrayList<Gift> toGifts(JSONArray array) throws JSONException {
		ArrayList<Gift> gifts = new ArrayList<Gift>();
		for (int i = 0; i < array.length(); i++) {
			// One entry that is not an object fails the whole list.
			gifts.add(new Gift(array.getJSONObject(i)));
		}
		return gifts;
	}
}
