package com.taldetor.android.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.taldetor.android.L;

/**
 * Has the media scanner add a saved file, so it shows in the gallery. The scan starts when the
 * notifier is created.
 */
public class MediaScannerNotifier implements MediaScannerConnection.OnScanCompletedListener {

	public MediaScannerNotifier(Context context, String path, String mimeType) {
		// The notifier is its own callback and is kept only by the scan. Nothing waits for the
		// result.
		MediaScannerConnection.scanFile(context, new String[] { path }, new String[] { mimeType }, this);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// uri is null when the scan failed.
		L.d("MediaScannerNotifier", "scanned ", path, " -> ", uri);
	}
}
