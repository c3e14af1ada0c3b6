/*
 * Runs each downloaded image's ImageDisplayer on the UI thread.
 */
package com.taldetor.android.flickr.adapter;

import android.app.Activity;

public class ImageActivity extends Activity implements ImageReceivedCallback{
	
	@Override
	public void onImageReceived(ImageDisplayer displayer) {
		runOnUiThread(displayer); 		
	}

}
