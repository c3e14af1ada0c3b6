package com.taldetor.android.util;

import android.os.Build;

/**
 * Platform checks that also run on old platforms, which lack Build.VERSION.SDK_INT (API 4).
 */
public class ReflectionUtils {

	public static int getSdkInt() {
		try {
			// Read by reflection so this class still loads where the field is missing. Otherwise
			// the string SDK, such as "3", is parsed.
			return Build.VERSION.class.getField("SDK_INT").getInt(null);
		} catch (Exception e) {
			return Integer.parseInt(Build.VERSION.SDK);
		}
	}

	public static boolean isApiMoreThan4() {
		// True from API 5 on.
		return getSdkInt() > 4;
	}
}
