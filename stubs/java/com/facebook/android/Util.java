// Stand-in for the Facebook Android SDK's Util (com.facebook.android.Util): an HTTP call that
// returns the body as text, reading a Graph JSON answer (an "error" object in it is thrown as a
// FacebookError), and clearing the cookies of the login web pages.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/**
	 * GETs url (parameters in its query) or POSTs the parameters as a form; the body of the
	 * answer, that of an error status too, comes back as text.
	 */
	public static String openUrl(String url, String method, Bundle params) throws MalformedURLException, IOException {
		String form = "";
		if (params != null) {
			StringBuilder sb = new StringBuilder();
			for (String key : params.keySet()) {
				sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(params.getString(key), "UTF-8"));
			}
			form = sb.toString();
		}
		boolean post = "POST".equals(method);
		if (!post && form.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + form;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(post ? "POST" : "GET");
		if (post) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}

	/** The answer as JSON; an answer carrying an "error" object throws its message as a FacebookError. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// A bare true or false answer throws JSONException here; the SDK turns these into a value
		// or a FacebookError.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").getString("message"));
		}
		return json;
	}

	public static void clearCookies(Context context) {
		CookieManager.getInstance().removeAllCookies(null);
	}
}
