package com.taldetor.android.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files on the external storage (the SD card).
 */
public class FileUtils {

	public static boolean isSdcardAvailable() {
		// Only a card mounted read-write counts. A card mounted read-only counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The file fileName in the folder path of the SD card; an empty fileName gives the folder.
	 */
	public static File getFileFromSdCard(String path, String fileName) {
		return new File(new File(Environment.getExternalStorageDirectory(), path), fileName);
	}

	/**
	 * Writes the stream to the file fileName in the folder path of the SD card, creating the
	 * folder, and closes the stream.
	 */
	public static File writeSdCard(String path, String fileName, InputStream is) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), path);
		// The result is ignored. If the folder cannot be made, the FileOutputStream below throws
		// FileNotFoundException.
		dir.mkdirs();
		File file = new File(dir, fileName);
		// An existing file of that name is truncated and written over.
		FileOutputStream out = new FileOutputStream(file);
		try {
			copy(is, out);
		} finally {
			out.close();
			is.close();
		}
		return file;
	}

	/** Copies the rest of the stream to out; neither is closed. */
	public static void copy(InputStream is, OutputStream out) throws IOException {
		// read returns -1 only at the end of the stream. Shorter reads write just the bytes read.
		byte[] buffer = new byte[8192];
		int read;
		while ((read = is.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
