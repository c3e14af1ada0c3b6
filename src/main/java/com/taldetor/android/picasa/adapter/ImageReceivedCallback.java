/*
 * Lets a download thread pass a finished displayer to the code that shows it.
 */
package com.taldetor.android.picasa.adapter;

public interface ImageReceivedCallback {
	void onImageReceived(ImageDisplayer displayer);
}
