/*
 * Passes a ready ImageDisplayer from a download thread to the code that shows it.
 */
package com.taldetor.android.flickr.adapter;

public interface ImageReceivedCallback{
		
	public void onImageReceived(ImageDisplayer imageDisplayer);
		
}
