/*
 * Stores each JSONArray as its text under a key in one private preferences file, and parses that
 * text back on read.
 */
package com.taldetor.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps JSON values across runs in the app's shared preferences. Storing null removes the key.
 */
public class JsonPersister {

	private static final String PREFS_NAME = "json_persister";

	public JSONArray getJsonArrayForKey(Context context, String key, JSONArray defaultValue) {
		String value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			return new JSONArray(value);
		} catch (JSONException e) {
			e.printStackTrace();
			return defaultValue;
		}
	}

	public void putJsonArrayForKey(Context context, String key, JSONArray value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value.toString());
		}
		// commit writes synchronously and blocks until the preferences file is saved.
		editor.commit();
	}
}
