package com.taldetor.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.taldetor.android.L;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network calls of the library. The requests block, so call them off the UI thread (the Async one
 * runs its own thread). A failed request gives null.
 */
public class NetUtils {

	private static final String TAG = "NetUtils - ";
	/**
	 * 15000 ms is 15 s, used both for connecting and for each read. A stalled request fails after
	 * that.
	 */
	private static final int TIMEOUT = 15000;
	/**
	 * The referrer is appended as the whole query string.
	 */
	private static final String REFERRER_URL = "http://referrer.example/promo/referrer.php?";

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service or no active network counts as offline, and so does a
		// network that is only connecting.
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Opens the url in the app that views it (browser, market).
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			L.e(TAG, "openUrl() no app for " + url, e);
		}
	}

	/**
	 * The body of a GET request; the caller closes it.
	 */
	public static InputStream fetch(String url) throws MalformedURLException, IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// An error status of 400 and up throws IOException here instead of giving the error body.
		return connection.getInputStream();
	}

	private static String get(String url) throws IOException {
		return readAll(fetch(url));
	}

	private static String readAll(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileUtils.copy(is, out);
			// The body is decoded as UTF-8 whatever charset the response declares.
			return out.toString("UTF-8");
		} finally {
			is.close();
		}
	}

	/**
	 * Posts the stream as the multipart field "uploadedfile" (file name "upload" plus extension)
	 * to url + "?upload" + params, params being the rest of the query ("=1&appName=..."), and
	 * gives the answer's body, or null when the upload failed.
	 */
	public static String doUpload(InputStream is, String url, String params, String extension) {
		// "----upload" plus the current milliseconds, a string unlikely to turn up inside the
		// uploaded bytes.
		String boundary = "----upload" + System.currentTimeMillis();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url + "?upload" + params).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Must come before getOutputStream, which otherwise refuses to open for a request
			// body.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = connection.getOutputStream();
			// Part header: the delimiter line, the disposition, the content type, then a blank
			// line before the raw bytes.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"upload"
					+ extension + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			FileUtils.copy(is, out);
			// The caller's stream is closed here once it has been copied.
			is.close();
			// The closing delimiter is the boundary with a trailing "--". Without it, the part has
			// no end.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			return readAll(connection.getInputStream());
		} catch (Exception e) {
			// Any failure, an error status included, gives null.
			L.d(TAG, "doUpload() failed: ", url, " ", e);
			return null;
		}
	}

	public static JSONArray getToJsonArray(String url) {
		try {
			// A body that is not a JSON array also gives null.
			return new JSONArray(get(url));
		} catch (Exception e) {
			L.d(TAG, "getToJsonArray() failed: ", url, " ", e);
			return null;
		}
	}

	/**
	 * Runs the GET request on its own thread and hands the answer's JSON object, or null, to the
	 * listener on that thread.
	 */
	public static void getToJsonAsync(final String url, final RequestListenerEmpty<JSONObject> listener) {
		// A new thread for each call. The listener runs on it, so views may be touched from the
		// listener only by posting to the UI thread.
		new Thread() {
			public void run() {
				JSONObject result = null;
				try {
					result = new JSONObject(get(url));
				} catch (Exception e) {
					L.d(TAG, "getToJsonAsync() failed: ", url, " ", e);
				}
				// Called exactly once, with null after any failure.
				listener.onComplete(result);
			}
		}.start();
	}

	public static Drawable downloadImage(String url, boolean useCache) {
		return downloadImage(url, useCache, null, null);
	}

	/**
	 * Downloads an image; useCache lets the HTTP cache answer. When width and height are given
	 * the image is scaled to that size.
	 */
	public static Drawable downloadImage(String url, boolean useCache, Integer width, Integer height) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// false goes to the server even when a cached copy exists.
			connection.setUseCaches(useCache);
			InputStream is = connection.getInputStream();
			Bitmap bitmap;
			try {
				// decodeStream gives null for data that is not an image, and that becomes the null
				// returned below.
				bitmap = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
			if (bitmap == null) {
				return null;
			}
			// Both are needed. With only one given, the image keeps its own size.
			if (width != null && height != null) {
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
			return new BitmapDrawable(bitmap);
		} catch (Exception e) {
			L.d(TAG, "downloadImage() failed: ", url, " ", e);
			return null;
		}
	}

	/**
	 * Reports the install to the referrer server and opens the app's market page with the
	 * referrer.
	 */
	public static void install(Context context, String packageName, String title, String message, String referrer, String appType, String appUid) {
		L.d(TAG, "install() ", packageName, " for ", appType, "_", appUid, " referrer: ", referrer);
		// Fire and forget: the market page opens without waiting for this call.
		getToJsonAsync(REFERRER_URL + referrer, new RequestListenerEmpty<JSONObject>() {
			@Override
			public void onComplete(JSONObject jsonObject) {
				L.d(TAG, "install() referrer call result: ", jsonObject);
			}
		});
		// The referrer is encoded as one parameter value, so "a=b&c" becomes "a%3Db%26c".
		openUrl(context, "market://details?id=" + packageName + "&referrer=" + URLEncoder.encode(referrer));
	}
}
