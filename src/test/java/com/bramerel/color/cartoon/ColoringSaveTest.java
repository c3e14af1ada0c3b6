package com.bramerel.color.cartoon;

import static com.bramerel.color.cartoon.ColoringRun.start;
import static com.bramerel.color.cartoon.ColoringRun.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/**
 * The picture as wallpaper and saved on the SD card.
 */
@RunWith(RobolectricTestRunner.class)
public class ColoringSaveTest {

	/**
	 * Robolectric 4.18.1's own ShadowWallpaperManager names android.app.wallpaper.WallpaperDescription,
	 * a class that SDK 35 lacks, so WallpaperManager cannot even initialise under it. This shadow
	 * takes its place for WallpaperManager.setBitmap(Bitmap, Rect, boolean, int), which
	 * setBitmap(Bitmap) ends in, and keeps a copy of the pixels, as the wallpaper service stores them.
	 */
	@Implements(WallpaperManager.class)
	public static class WallpaperShadow {
		/**
		 * Static, so it keeps the last wallpaper set in this process until another one replaces
		 * it.
		 */
		static Bitmap wallpaper;

		@Implementation
		protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
			// A copy, so the later comparison sees the pixels as they were when set, even if the
			// caller changes or recycles its bitmap.
			wallpaper = fullImage.copy(fullImage.getConfig(), false);
			return 1;
		}
	}

	@Test
	@Config(shadows = WallpaperShadow.class)
	public void pictureBecomesTheWallpaperAndIsSavedAsAScannedPng() {
		// The save writes to external storage, which has to read as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ColoringActivity activity = start();
		activity.findViewById(R.id.menu_random_btn).performClick();
		Bitmap picture = view(activity).drawCanvas();

		activity.setViewAsWallpaper();
		assertTrue(picture.sameAs(WallpaperShadow.wallpaper));
		assertEquals(activity.getString(R.string.msg_set_wallpaper_success), ShadowToast.getTextOfLatestToast());

		File png = activity.saveViewToSdCard();
		assertEquals(new File(Environment.getExternalStorageDirectory(), "CartoonColoring/temp"), png.getParentFile());
		// sameAs also compares the config, so the PNG is decoded as RGB_565 to match the drawn
		// picture.
		BitmapFactory.Options rgb565 = new BitmapFactory.Options();
		rgb565.inPreferredConfig = Bitmap.Config.RGB_565;
		assertTrue(picture.sameAs(BitmapFactory.decodeFile(png.getPath(), rgb565)));
		// The saved file must also be handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(png.getPath()));
	}
}
