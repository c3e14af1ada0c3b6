package com.taldetor.android.util;

import android.content.Context;

/**
 * Looks resources of the app up by name, so library code works with the app's own resources.
 * An id of 0 means there is no such resource.
 */
public class ResManager {

	/**
	 * getIdentifier returns 0 when this package has no resource of that type and name, so callers
	 * must check the id before using it.
	 */
	public static int getResId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static boolean isResIdExists(Context context, String type, String name) {
		return getResId(context, type, name) != 0;
	}

	public static int getResStringId(Context context, String name) {
		return getResId(context, "string", name);
	}

	public static int getResDrawableId(Context context, String name) {
		return getResId(context, "drawable", name);
	}

	public static int getResArrayId(Context context, String name) {
		return getResId(context, "array", name);
	}
}
