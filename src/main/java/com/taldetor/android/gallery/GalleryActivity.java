/*
 * Shows a grid of gifts in two tabs, a paged public gallery and the profile's own gifts, and
 * configures itself from intent extras. Each tab switch fills a new GalleryAdapter on a worker
 * thread and attaches it on the UI thread. The public tab loads further pages as its last cell is
 * shown. Tapping a gift either returns its full and thumbnail URLs as the activity result in
 * "getImage" mode, or downloads it into a temporary folder and opens the share screen. Downloaded
 * files are deleted in onDestroy.
 */
package com.taldetor.android.gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldetor.android.L;
import com.taldetor.android.api.Constants;
import com.taldetor.android.api.controller.GiftController;
import com.taldetor.android.api.model.Gift;
import com.taldetor.android.util.ActivityUtil;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

public class GalleryActivity extends Activity {

	public static final int REQUEST_GET_PIC_FROM_GALLERY = 1;

	private static final String TAG = "GalleryActivity - ";

	/**
	 * These start empty and are replaced only when the matching intent extra is present.
	 */
	private String appUid = "";
	private String appGalleryName = "";
	private String body = "";
	private String mode = "";
	private String fbAppId = "";
	private String fAppId = "";
	private String fAppSecret = "";
	private String subFolderName = "";
	/**
	 * Without the PROFILE_ID_KEY extra this stays 0.
	 */
	private int profileId;	

	public static final String MODE_KEY = "mode";
	public static final String BODY_KEY = "body";
	public static final String APP_UID_KEY = "appUID";
	public static final String APP_GALLERY_NAME = "appGalleryName";
	public static final String PROFILE_ID_KEY = "profileId";
	public static final String FB_APP_ID_KEY = "fbAppId";
	public static final String FLICKR_APP_ID_KEY = "fAppId";
	public static final String FLICKR_APP_SECRET_KEY = "fAppSecret";
	public static final String SUB_FOLDER_NAME_KEY = "subFolderName";

	/**
	 * Set in onCreate. It supplies the Context for the adapters built on worker threads and for
	 * the paging dialog.
	 */
	private static Context context;
	private Button publicGalleryBtn;
	private Button myGalleryBtn;
	private TextView publicGalleryText;
	private TextView myGalleryText;

	private GalleryAdapter galleryAdapter;

	/**
	 * Not used by the code in this class.
	 */
	Handler handler = new Handler();

	/**
	 * Collects each downloaded file given to the share screen.
	 */
	ArrayList<File> tmpFiles = new ArrayList<File>();
	/**
	 * Page of the public gallery last loaded. loadPublicGallery overwrites it with the page in the
	 * server reply.
	 */
	public int currentPage = 0;
	/**
	 * Page size requested from the server for every public gallery load.
	 */
	public int giftsLimit = 15;
	/**
	 * Total reported by the server. Paging continues while this exceeds the number of loaded
	 * gifts.
	 */
	public int totalGiftsCount = 0;
	/**
	 * Checked by GalleryAdapter.getView so that only the public tab pages.
	 */
	public boolean isPublicTabSelected = true;
	private ProgressDialog progressDialog = null;
	public GridView gridview = null;

	/**
	 * Intent extras are read before the layout is set. Every tab's content then comes from
	 * showPublicGallery and showMyGallery.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityUtil.noNotificationBar(this);
		ActivityUtil.noTitleBar(this);

		context = this;

		Log.i(TAG, "start GalleryActivity");

		Intent i = getIntent();
		if (i.hasExtra(APP_UID_KEY)) {
			appUid = i.getStringExtra(APP_UID_KEY);
			Log.i(TAG, "onCreate() - appUID: " + appUid);
		}

		if (i.hasExtra(APP_GALLERY_NAME)) {
			appGalleryName = i.getStringExtra(APP_GALLERY_NAME);
			Log.i(TAG, "onCreate() - appGalleryName: " + appGalleryName);
		}

		if (i.hasExtra(BODY_KEY)) {
			body = i.getStringExtra(BODY_KEY);
			Log.i(TAG, "onCreate() - body: " + body);
		}

		if (i.hasExtra(MODE_KEY)) {
			mode = i.getStringExtra(MODE_KEY);
			Log.i(TAG, "onCreate() - mode: " + mode);
		}

		if (i.hasExtra(PROFILE_ID_KEY)) {
			profileId = i.getIntExtra(PROFILE_ID_KEY, 1);
			Log.i(TAG, "onCreate() - profileId: " + profileId);
		}

		if (i.hasExtra(FB_APP_ID_KEY)) {
			fbAppId = i.getStringExtra(FB_APP_ID_KEY);
			Log.i(TAG, "onCreate() - fbAppId: " + fbAppId);
		}

		if (i.hasExtra(FLICKR_APP_ID_KEY)) {
			fAppId = i.getStringExtra(FLICKR_APP_ID_KEY);
			Log.i(TAG, "onCreate() - fbAppId: " + fAppId);
		}

		if (i.hasExtra(FLICKR_APP_SECRET_KEY)) {
			fAppSecret = i.getStringExtra(FLICKR_APP_SECRET_KEY);
			Log.i(TAG, "onCreate() - fAppSecret received");
		}

		if (i.hasExtra(SUB_FOLDER_NAME_KEY)) {
			subFolderName = i.getStringExtra(SUB_FOLDER_NAME_KEY);
			Log.i(TAG, "onCreate() - subFolderName: " + subFolderName);
		}

		setContentView(R.layout.sin_gallery_layout_main);

		publicGalleryText = (TextView) findViewById(R.id.gallery_toolbar_text_1);
		myGalleryText = (TextView) findViewById(R.id.gallery_toolbar_text_2);
		publicGalleryBtn = (Button) findViewById(R.id.gallery_toolbar_button_1);
		myGalleryBtn = (Button) findViewById(R.id.gallery_toolbar_button_2);

		gridview = (GridView) findViewById(R.id.gridview);

		// galleryAdapter is still null at this point; the grid gets its first adapter when the
		// initial public load finishes.
		gridview.setAdapter(galleryAdapter);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Uses the adapter the grid shows; a tab switch attaches its new one only once loaded.
				swichItemClick(((Gift) parent.getItemAtPosition(position)).getGiftUrl());
			}
		});

		publicGalleryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPublicGallery();
			}
		});

		myGalleryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMyGallery();
			}
		});

		// Opens on the public tab, which fills the grid.
		showPublicGallery();

	}
	
	
	
	
	

	/**
	 * The dialog can be cancelled, but the load thread keeps running and still swaps in its
	 * adapter. The dialog is dismissed from the worker thread after the UI update has been posted.
	 */
	public void showPublicGallery() {

		final ProgressDialog dialog = ProgressDialog.show(this, "", "Loading Public Gallery...", true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				L.d("show public gallery - canceled");
			}
		});

		Thread th = new Thread() {
			public void run() {

				// Built and filled off the UI thread, then attached on it, so the grid never sees
				// a half-filled list and another tab's load never fills this one.
				final GalleryAdapter adapter = new GalleryAdapter(context, 0);
				// A fresh tab starts again from page 0 and drops the pages loaded before.
				currentPage = 0;
				ArrayList<Gift> giftsArray = loadPublicGallery(currentPage, giftsLimit);
				for (int i = 0; i < giftsArray.size(); i++) {
					adapter.addItem(giftsArray.get(i));
				}

				runOnUiThread(new Runnable() {
					public void run() {
						publicGalleryBtn.setBackgroundResource(R.drawable.si_tab_button);
						myGalleryBtn.setBackgroundResource(R.drawable.si_tab_middle_inactive);
						publicGalleryText.setTextColor(getResources().getColor(R.color.txt_button_focused));
						myGalleryText.setTextColor(getResources().getColor(R.color.txt_button_normal));
						
						galleryAdapter = adapter;
						isPublicTabSelected = true;
						gridview.setAdapter(galleryAdapter);
					}
				});
				dialog.dismiss();
			}
		};

		th.start();
	}

	/**
	 * Same flow as showPublicGallery, but with the profile's gifts and without paging:
	 * isPublicTabSelected becomes false, so getView never loads more.
	 */
	public void showMyGallery() {

		final ProgressDialog dialog = ProgressDialog.show(this, "", "Loading My Gallery...", true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				L.d("show my gallery - canceled");
			}
		});

		Thread th = new Thread() {
			public void run() {

				final GalleryAdapter adapter = new GalleryAdapter(context, 0);
				loadMyGallery(adapter);

				runOnUiThread(new Runnable() {
					public void run() {
						publicGalleryBtn.setBackgroundResource(R.drawable.si_tab_middle_inactive);
						myGalleryBtn.setBackgroundResource(R.drawable.si_tab_button);
						publicGalleryText.setTextColor(getResources().getColor(R.color.txt_button_normal));
						myGalleryText.setTextColor(getResources().getColor(R.color.txt_button_focused));
						
						galleryAdapter = adapter;
						isPublicTabSelected = false;
						gridview.setAdapter(galleryAdapter);
					}
				});
				
				dialog.dismiss();
			}
		};

		th.start();
	}

	

	

	/**
	 * Expects the reply map to hold "gallery", "page" and "total"; a missing "page" or "total"
	 * throws on unboxing. A failed request leaves the map empty and gives no gifts.
	 */
	public ArrayList<Gift> loadPublicGallery(int iPage, int iLimit) {
		// Blocking network call, so it is only called from worker threads. The returned page also
		// updates currentPage and totalGiftsCount, which the paging check in getView reads.
		HashMap<String, Object> hMGallery = new GiftController().loadGallery(iPage, iLimit, appGalleryName);
		if (hMGallery.isEmpty()) {
			return new ArrayList<Gift>();
		}

		ArrayList<Gift> listOfGifts = (ArrayList<Gift>) hMGallery.get("gallery");
		currentPage = (Integer) hMGallery.get("page");
		totalGiftsCount = (Integer) hMGallery.get("total");
		Log.d(TAG, "GalleryActivity: loadPublicGallery... page = " + iPage + " limit = " + iLimit);

		return listOfGifts;
	}

	/**
	 * Adds the profile's gifts to adapter, uploaded gifts before received ones; none when the
	 * request failed, which leaves the map empty.
	 */
	public void loadMyGallery(GalleryAdapter adapter) {
		// Blocking call made on the worker thread in showMyGallery. The reply must hold both
		// lists, or a missing one throws on size().
		HashMap<String, ArrayList<Gift>> myGifts = new GiftController().loadGifts(profileId, appGalleryName);
		if (myGifts.isEmpty()) {
			return;
		}

		ArrayList<Gift> uploadedGifts = myGifts.get("uploadedGifts");
		for (int i = 0; i < uploadedGifts.size(); i++) {
			adapter.addItem(uploadedGifts.get(i));
		}

		ArrayList<Gift> receivedGifts = myGifts.get("receivedGifts");
		for (int i = 0; i < receivedGifts.size(); i++) {
			adapter.addItem(receivedGifts.get(i));
		}
	}

	/**
	 * Runs on the UI thread because getView reads the adapter's list there. Adding from the worker
	 * would change the list while the grid draws. notifyDataSetChanged then redraws the grid with
	 * the new cells.
	 */
	public void showMoreGifts(final GalleryAdapter adapter, final ArrayList<Gift> gifts) {

		runOnUiThread(new Runnable() {

			public void run() {

				for (int i = 0; i < gifts.size(); i++) {
					adapter.addItem(gifts.get(i));
				}

				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * In "getImage" mode the activity finishes with the URLs. Example: "abc.png" gives name "abc"
	 * and ext "png", so thumbGiftUrl is Constants.giftUrl + "abc_100.png" and normalGiftUrl is
	 * Constants.giftUrl + "abc.png". In any other mode the gift is shared.
	 */
	public void swichItemClick(String galleryPath) {

		if ("getImage".equals(mode)) {
			String name = galleryPath.substring(0, galleryPath.lastIndexOf("."));
			final String ext = galleryPath.substring(galleryPath.lastIndexOf(".") + 1, galleryPath.length());
			String thumbGiftUrl = Constants.giftUrl + name + "_100." + ext;
			String normalGiftUrl = Constants.giftUrl + galleryPath;

			Intent intent = new Intent();

			intent.putExtra("normalGiftUrl", normalGiftUrl);
			intent.putExtra("thumbGiftUrl", thumbGiftUrl);

			this.setResult(Activity.RESULT_OK, intent);

			this.finish();
		} else {
			openShareScreen(galleryPath);
		}

	}

	/**
	 * Downloads the gift into the temporary folder on a worker thread and opens the share screen
	 * with it on the UI thread.
	 */
	void openShareScreen(final String name) {

		new Thread() {
			public void run() {
				File aFile = null;

				try {
					// The name must resolve inside the temporary folder; a name such as "../x"
					// resolves outside it and nothing is downloaded.
					if (!isInsideFolder("PlayGameSite/.tmp", name)) {
						return;
					}

					InputStream is = NetUtils.fetch(Constants.giftUrl + name);

					if (is != null) {
						// aFile stays null when the fetch returned no stream, and the share screen
						// is then skipped.
						aFile = FileUtils.writeSdCard("PlayGameSite/.tmp", name, is);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// nothing was downloaded, so there is nothing to share
				if (aFile == null) {
					return;
				}

				final File file = aFile;
				runOnUiThread(new Runnable() {
					public void run() {
						// Recorded on the UI thread, the only thread that touches tmpFiles.
						tmpFiles.add(file);

						Intent i = new Intent();

						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.setClassName(getPackageName(), "com.taldetor.android.ui.share.SaveExportActivity");
						i.setData(Uri.parse("file://" + file.getAbsolutePath()));
						// The two flags are distinct single bits, so adding them equals OR-ing
						// them.
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						i.putExtra("subject", getString(R.string.app_name));
						i.putExtra("body", body);
						i.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						i.putExtra("subFolderName", subFolderName);
						i.putExtra("fbAppId", fbAppId);
						i.putExtra("fbAppName", getString(R.string.app_name));
						i.putExtra("fApiKey", fAppId);
						i.putExtra("fApiSecret", fAppSecret);
						// Tells the share screen not to offer its public gallery option.
						i.putExtra("showPublicGallery", false);

						startActivity(i);
					}
				});
			}
		}.start();
	}

	/**
	 * Compares canonical paths, so ".." parts and links are resolved first. The separator is
	 * appended so that a sibling folder whose name merely starts with the same text does not
	 * match.
	 */
	private static boolean isInsideFolder(String folder, String name) throws IOException {
		File base = new File(folder);
		String basePath = base.getCanonicalPath() + File.separator;
		return new File(base, name).getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Keeps its own giftsArray and overrides count and item access to read it. Items added with
	 * addItem are therefore what the grid shows, whatever ArrayAdapter's own list holds.
	 */
	class GalleryAdapter extends ArrayAdapter<Gift> {

		LayoutInflater mInflater;

		private ArrayList<Gift> giftsArray = new ArrayList<Gift>();

		/** Thumbnails by URL, downloaded once each; touched on the UI thread only. */
		private HashMap<String, Drawable> thumbs = new HashMap<String, Drawable>();

		/**
		 * Set on the UI thread when a page load starts and cleared on the load thread, so at most
		 * one page request runs at a time.
		 */
		boolean callingServer = false;

		public GalleryAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public GalleryAdapter(Context context, int resource, ArrayList<Gift> objects) {
			super(context, resource, objects);
			// Shares the caller's list rather than copying it, so outside changes show up here.
			this.giftsArray = objects;
		}

		public void addItem(Gift gift) {
			giftsArray.add(gift);
		}

		public void removeItem(Gift gift) {
			giftsArray.remove(gift);
		}

		@Override
		public int getCount() {
			return giftsArray.size();
		}

		@Override
		public Gift getItem(int position) {
			return giftsArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Reuses convertView through its ViewHolder tag. A null return marks a position past the
		 * current list.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {

				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.item, parent, false);

				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.gift_image);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (position >= giftsArray.size()) {
				return null;
			}
			String normalGiftUrl = giftsArray.get(position).getGiftUrl();

			String name = normalGiftUrl.substring(0, normalGiftUrl.lastIndexOf("."));
			String ext = normalGiftUrl.substring(normalGiftUrl.lastIndexOf(".") + 1, normalGiftUrl.length());

			// Thumbnail URL uses the same "_100" rule as swichItemClick. It is downloaded once, on a
			// worker thread, and shown if the recycled row still stands for it when it arrives.
			final String thumbUrl = Constants.giftUrl + name + "_100." + ext;
			final ViewHolder row = holder;
			row.thumbUrl = thumbUrl;
			// Shows the cached thumbnail, or null while it is loading or new. This also clears the
			// image a recycled row showed for another gift.
			row.icon.setBackgroundDrawable(thumbs.get(thumbUrl));
			if (!thumbs.containsKey(thumbUrl)) {
				// The null entry marks the download as started, so later calls for the same URL
				// start no second thread.
				thumbs.put(thumbUrl, null);
				new Thread() {
					public void run() {
						final Drawable d = NetUtils.downloadImage(thumbUrl, false);
						runOnUiThread(new Runnable() {
							public void run() {
								thumbs.put(thumbUrl, d);
								// The recycled row may by now stand for another gift; only the
								// cache is updated then.
								if (thumbUrl.equals(row.thumbUrl)) {
									row.icon.setBackgroundDrawable(d);
								}
							}
						});
					}
				}.start();
			}

			// load the next page when the last item of the public gallery is shown
			if (isPublicTabSelected && totalGiftsCount > giftsArray.size() && !callingServer) {

				System.out.println("position  " + position + "  giftsArray.size()  " + (giftsArray.size() - 1));
				if (position == giftsArray.size() - 1) {
					callingServer = true;
					currentPage++;

					progressDialog = ProgressDialog.show(context, "", "Loading, please wait...", true, true);
					new Thread() {
						public void run() {

							// The result goes through showMoreGifts so that the list is appended
							// on the UI thread.
							ArrayList<Gift> lstGifts = loadPublicGallery(currentPage, giftsLimit);
							showMoreGifts(GalleryAdapter.this, lstGifts);
							progressDialog.dismiss();

							callingServer = false;
						};
					}.start();

				}
			}

			return convertView;
		}
	}

	/**
	 * Shared by GalleryAdapter rows. thumbUrl records which thumbnail the row currently waits for.
	 */
	static class ViewHolder {
		TextView text;
		ImageView icon;
		String thumbUrl;
	}

	public void onDestroy() {
		super.onDestroy();
		Log.d(L.LOGTAG, "onDestroy");
		// Removes the downloaded gift files from the temporary folder; listFiles gives null when
		// the folder is missing, and failures are only printed.
		Utils.clearCache(this);

		File tmpFolder = FileUtils.getFileFromSdCard("PlayGameSite", ".tmp");
		try {
			File[] files = tmpFolder.listFiles();

			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent keys) {
		// Back finishes the activity, and the key is still passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, keys);
	}

}
