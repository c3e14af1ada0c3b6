/*
 * Runnable that swaps an image view's loading picture for a downloaded bitmap; it touches the
 * view, so it runs on the UI thread.
 */
package com.taldetor.android.picasa.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class ImageDisplayer  implements Runnable{
	public ImageView view;
	public Bitmap bmp;
	public ImageDisplayer(ImageView view, Bitmap bmp) {
		this.view = view;
		this.bmp = bmp;
	}

	public void run() {
		BitmapDrawable d = new BitmapDrawable(bmp);
		// Clears the foreground bitmap so the placeholder stops covering the new background image.
		view.setImageBitmap(null);
		view.setBackgroundDrawable(d);
	}

}
