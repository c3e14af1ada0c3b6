package com.taldetor.android.util;

import android.graphics.Bitmap;

/**
 * Photo helpers of the sharing screens.
 */
public class PhotoUtils {

	/**
	 * A new bitmap of the given size holding the whole picture, filtered; the source is left as
	 * it is.
	 */
	public static Bitmap scale(Bitmap bitmap, int width, int height) {
		// The aspect ratio is not kept, so a 200x100 picture scaled to 100x100 is squeezed.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
