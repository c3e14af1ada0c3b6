package com.taldetor.facebook.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Base of the Facebook grid screens: takes the pictures that FacebookImageAdapter downloads on
 * background threads and shows them on the UI thread.
 */
public class ImageActivity extends Activity {

	/**
	 * Download threads call this, and views may only change on the UI thread, hence the post.
	 */
	public void onImageReceived(final ImageView view, final Bitmap bmp) {
		runOnUiThread(new Runnable() {
			public void run() {
				view.setImageBitmap(bmp);
			}
		});
	}
}
