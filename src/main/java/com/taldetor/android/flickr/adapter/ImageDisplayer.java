/*
 * Shows a downloaded bitmap as an ImageView's background; run it on the UI thread.
 */
package com.taldetor.android.flickr.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class ImageDisplayer implements Runnable{
	public ImageView view;
	public Bitmap bmp;
	
	public ImageDisplayer(ImageView v, Bitmap b){
		this.view = v;
		this.bmp = b;
	}
	
	@Override
	public void run() {		
		// Clears the loading picture so it does not cover the background.
		view.setImageBitmap(null);
		view.setBackgroundDrawable(new BitmapDrawable(bmp));
	}
	
}
