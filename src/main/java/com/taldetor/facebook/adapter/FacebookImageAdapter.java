package com.taldetor.facebook.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.taldetor.facebook.FacebookImage;
import com.taldetor.facebook.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Grid cells for albums (cover and title), friends (profile picture and name) or photos (the
 * small picture). A row view is built once per position and kept in an array of arraySize
 * slots, so at most arraySize items can be shown.
 */
public class FacebookImageAdapter extends BaseAdapter {

	public ArrayList<FacebookImage> imagesArray = new ArrayList<FacebookImage>();
	private Context context;
	private ImageActivity imageActivity;
	private boolean isAlbum;
	private boolean isFriend;
	private View[] loaded;

	public FacebookImageAdapter(Context c, ImageActivity imageActivity, boolean isAlbum, boolean isFriend, int arraySize) {
		this.context = c;
		this.imageActivity = imageActivity;
		this.isAlbum = isAlbum;
		this.isFriend = isFriend;
		// arraySize must be at least the number of items added. Otherwise getView throws
		// ArrayIndexOutOfBoundsException for the later positions.
		loaded = new View[arraySize];
	}

	public void addItem(FacebookImage image) {
		imagesArray.add(image);
	}

	public int getCount() {
		return imagesArray.size();
	}

	public Object getItem(int position) {
		return imagesArray.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are cached per position and convertView is never used. Each cell is built and
		// downloaded once, and it stays in memory with the adapter.
		if (loaded[position] == null) {
			View view = LayoutInflater.from(context).inflate(R.layout.fb_adapter_item, null);
			ImageView picture = (ImageView) view.findViewById(R.id.friend_profile_picture);
			TextView text = (TextView) view.findViewById(R.id.facebook_pic_name);
			FacebookImage image = imagesArray.get(position);
			if (isAlbum || isFriend) {
				text.setText(image.getImageTitle());
			} else {
				text.setVisibility(View.GONE);
			}
			if (isAlbum) {
				picture.setImageResource(R.drawable.fb_album_cover);
			} else {
				// Shown until the download thread hands the picture to imageActivity.
				picture.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.loading));
				// One thread per cell, started only on the first getView for that position.
				new ImageReceiver(image, picture).start();
			}
			loaded[position] = view;
		}
		return loaded[position];
	}

	/**
	 * Downloads a cell's picture; a friend's picture address is asked of the Graph first. A
	 * failure leaves the loading picture.
	 */
	private class ImageReceiver extends Thread {
		FacebookImage image;
		ImageView view;

		ImageReceiver(FacebookImage image, ImageView view) {
			this.image = image;
			this.view = view;
		}

		public void run() {
			try {
				String url = image.getImageUrl();
				if (isFriend) {
					// For a friend the stored url is not used. The picture address is asked of the
					// Graph by the friend's id.
					JSONObject json = Util.parseJson(Util.openUrl("https://graph.facebook.com/" + image.getImageId() + "?fields=picture", "GET", null));
					url = json.getString("picture");
				}
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				// decodeStream returns null for data it cannot decode, and that null is passed on
				// as it is.
				imageActivity.onImageReceived(view, BitmapFactory.decodeStream(conn.getInputStream()));
			} catch (Exception e) {
				e.printStackTrace();
			} catch (FacebookError e) {
				e.printStackTrace();
			}
		}
	}
}
