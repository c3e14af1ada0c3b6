/*
 * Hands each downloaded image to the UI thread, where its displayer runs.
 */
package com.taldetor.android.picasa.adapter;

import android.app.Activity;

public class ImageActivity extends Activity implements ImageReceivedCallback{

	@Override
	public void onImageReceived(ImageDisplayer displayer) {
		runOnUiThread(displayer);
	}

}
