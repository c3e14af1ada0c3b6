package com.taldetor.android.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Utils {

	private static final String TAG = "Utils - ";
	private static final String STATS_URL = "http://stats.example/message.php";
	private static final String FANS_URL = "http://fans.example/android/fans/";

	public static void showToastShort(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToastShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static void showToastLong(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void dumpMemory() {
		Runtime runtime = Runtime.getRuntime();
		// Values are in kilobytes, and used is total minus free. For example, 16384K total with
		// 4096K free logs 12288K used.
		L.d(TAG, "Memory - used:", (runtime.totalMemory() - runtime.freeMemory()) / 1024, "K total:", runtime.totalMemory() / 1024, "K max:", runtime.maxMemory() / 1024, "K");
	}

	/**
	 * Deletes the files in the app's cache folder.
	 */
	public static void clearCache(Context context) {
		// listFiles returns null when the folder cannot be listed. Only direct children are
		// deleted: a non-empty subfolder stays, because delete fails on it, and failures are
		// ignored.
		File[] files = context.getCacheDir().listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * The file path of a media store content uri, or null when the store does not know it.
	 */
	public static String getRealPathFromURI(Uri uri, Context context) {
		// Only the DATA column is asked for. A uri the resolver cannot serve gives a null cursor.
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// An empty result gives null. The finally closes the cursor on every path, including a
			// throw from getColumnIndexOrThrow.
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
		} finally {
			cursor.close();
		}
	}

	public static void setAsWallPaper(Context context, Bitmap bitmap) {
		try {
			WallpaperManager.getInstance(context).setBitmap(bitmap);
			showToastShort(context, ResManager.getResStringId(context, "msg_set_wallpaper_success"));
		} catch (IOException e) {
			L.e(TAG, "setAsWallPaper() failed", e);
			showToastShort(context, ResManager.getResStringId(context, "msg_set_wallpaper_err"));
		}
	}

	/**
	 * Offers the image to the apps that send it; the "email" channel asks for mail apps.
	 */
	public static void shareImage(Context context, Uri imageUri, String channel) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// message/rfc822 narrows the chooser to mail apps. Any other channel offers every app that
		// takes a PNG.
		intent.setType("email".equals(channel) ? "message/rfc822" : "image/png");
		intent.putExtra(Intent.EXTRA_STREAM, imageUri);
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(ResManager.getResStringId(context, "app_name")));
		Intent chooser = Intent.createChooser(intent, null);
		// NEW_TASK lets the chooser start from a non-Activity context, such as the application.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	/**
	 * Tells the stats server about a user action of this app, on a background thread.
	 */
	public static void sendRemoteMessageAsync(Context context, String message) {
		// URLEncoder.encode without a charset uses the platform default encoding. The answer is
		// dropped by the empty listener.
		String url = STATS_URL + "?" + appQuery(context) + "&message=" + URLEncoder.encode(message);
		NetUtils.getToJsonAsync(url, new RequestListenerEmpty<JSONObject>());
	}

	/**
	 * Registers this device's user with the fans server, on a background thread.
	 */
	public static void addUser(Context context) {
		NetUtils.getToJsonAsync(FANS_URL + "addUser.php?" + appQuery(context), new RequestListenerEmpty<JSONObject>());
	}

	/**
	 * Makes this device's user a fan of the app on the fans server. The server answers the number
	 * of fans ("fans"), kept in SinPreferenceManager.fanUsers; the user is thanked, or told of the
	 * failure, through the handler.
	 */
	public static void addFan(final Context context, final Handler handler) {
		NetUtils.getToJsonAsync(FANS_URL + "addFan.php?" + appQuery(context), new RequestListenerEmpty<JSONObject>() {
			@Override
			public void onComplete(JSONObject result) {
				// A failed request (null result) or an answer without "fans" counts as a failure.
				// The stored count changes only on success.
				final boolean added = result != null && result.has("fans");
				if (added) {
					SinPreferenceManager.fanUsers = result.optInt("fans");
				}
				// The toast goes through the handler, so it runs on the handler's thread whatever
				// thread delivered the answer.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showToastShort(context, ResManager.getResStringId(context, added ? "msg_thanks_for_becoming_fan" : "msg_fail_becoming_fan"));
					}
				});
			}
		});
	}

	/**
	 * Every server call shares this query. String.valueOf turns a missing ANDROID_ID into the text
	 * "null" instead of failing.
	 */
	private static String appQuery(Context context) {
		String userId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return "appType=" + URLEncoder.encode(SinContext.getContext().getAppType())
				+ "&appId=" + URLEncoder.encode(SinContext.getContext().getAppId())
				+ "&appPackage=" + URLEncoder.encode(context.getPackageName())
				+ "&uid=" + URLEncoder.encode(String.valueOf(userId));
	}
}
