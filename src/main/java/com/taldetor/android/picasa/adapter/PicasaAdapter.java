/*
 * Feeds a list of Picasa items into a list widget, building each row once and caching it by
 * position in a fixed-size array. Building a row shows a loading picture and starts an
 * ImageReceiver thread, which downloads the item's thumbnail, decodes it and hands an
 * ImageDisplayer to the callback for display on the UI thread. Items are added with addItem, and
 * arraySize must exceed every position that will be shown.
 */
package com.taldetor.android.picasa.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldetor.android.picasa.R;
import com.taldetor.android.picasa.model.PicasaItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class PicasaAdapter extends BaseAdapter {
	
	private Context context;
	private ImageReceivedCallback imageRenderCallback;
	private boolean isAlbumCover;
	public ArrayList<PicasaItem> items = new ArrayList<PicasaItem>();
	/**
	 * Rows built so far, indexed by position; getView returns these instead of reusing the
	 * convertView it is offered.
	 */
	private View[] loaded;
	
	public PicasaAdapter(Context context, ImageReceivedCallback imageRenderCallback, boolean isAlbumCover, int arraySize) {
		this.context = context;
		this.imageRenderCallback = imageRenderCallback;
		this.isAlbumCover = isAlbumCover;
		loaded = new View[arraySize];
	}
	
	public void addItem(PicasaItem item) {
		items.add(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, which stay stable while items are only appended.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (loaded[position] == null) {
			View vi = LayoutInflater.from(context).inflate(R.layout.picasa_adapter_item, null);
	
			ViewHolder holder = new ViewHolder();
			holder.text = (TextView) vi.findViewById(R.id.picasa_item_title);
			holder.picture = (ImageView) vi.findViewById(R.id.picasa_item_image);
	
			holder.picture.setImageBitmap(null);
			
			PicasaItem item = items.get(position);
			
			if (isAlbumCover) {
				holder.text.setVisibility(View.VISIBLE);
				String itemTitle = item.getTitle();
				// Titles longer than 20 characters keep their first 20 and gain "...", so a
				// 25-character title becomes 23 characters.
				if (itemTitle != "" && itemTitle.length() > 20) {
					itemTitle = itemTitle.substring(0, 20) + "...";
				}
				holder.text.setText(itemTitle);
			}
			Bitmap placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.picasa_loading);
			holder.picture.setImageBitmap(placeholder);
			// The receiver starts its own thread in its constructor, so no reference is kept.
			new ImageReceiver(item, imageRenderCallback, holder.picture);
			loaded[position] = vi;
			// Drops the row built 50 positions back to limit cached rows; building position 60
			// clears position 10, and returning to it rebuilds the row and downloads again.
			if ((position-50)>=0){
				Log.d("Adapter.clear cache at pos:",""+(position-50));
				loaded[position-50] = null;
				Runtime.getRuntime().gc();
			}
		}
		return loaded[position];
	}
	
	static class ViewHolder {
		TextView text;
		ImageView picture;
		
	}
	

	/**
	 * Uses only for http-images, not with cache.
	 *
	 */
	public class ImageReceiver extends Thread {
		ImageReceivedCallback callback;
		PicasaItem item;
		ImageView view;
		View convertView;
		int position;
		public ImageReceiver(PicasaItem item, ImageReceivedCallback callback, ImageView view) {
			this.item = item;
			this.callback = callback;
			this.view = view;
			// The download begins as soon as the receiver is constructed.
			start();
		}

		@Override
		public void run() {
			InputStream in = null;
			HttpURLConnection connection = null;

			try {
				// Downloads the item's thumbnail URL; an IOException is only printed, so the row
				// keeps its loading picture.
				connection = (HttpURLConnection) new URL(item.getThumb()).openConnection();

				connection.connect();
				in = connection.getInputStream();

				Bitmap b = BitmapFactory.decodeStream(in);
				ImageDisplayer displayer = new ImageDisplayer(view, b);
				// Passes the bitmap on instead of setting it here, because this runs on a
				// background thread.
				callback.onImageReceived(displayer);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Releases the stream and the connection's socket.
				if (connection != null)
					connection.disconnect();
			}
		}
	}

}
