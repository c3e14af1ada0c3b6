package com.taldetor.android.ui.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldetor.android.flickr.FlickrOAuthActivity;
import com.taldetor.android.picasa.PicasaAuthAndAlbumsActivity;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.MediaScannerNotifier;
import com.taldetor.android.util.ResManager;
import com.taldetor.android.util.Utils;
import com.taldetor.facebook.WallPostActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The export screen: lists the ways a picture can leave the app and runs the one the user picks.
 * ColoringActivity and GalleryActivity start it by class name with the picture's file as the
 * intent's data and the extras "subject" and "body" (of the e-mail), "subFolderName" (the folder
 * on the SD card that pictures are saved to) and "orientation".
 */
public class SaveExportActivity extends Activity {

	/**
	 * A way out of the app for the picture: the icon and title of its row, and what a pick does.
	 */
	public abstract class Way {

		/**
		 * Not static, so each way can reach the activity's picture, intent and
		 * startActivityForResult.
		 */
		final int icon;
		final String title;

		public Way(int icon, String title) {
			this.icon = icon;
			this.title = title;
		}

		public abstract void export();
	}

	/**
	 * These codes only need to differ from each other, since onActivityResult picks the message by
	 * them.
	 */
	private static final int REQUEST_FACEBOOK_WALL_POST = 8;
	private static final int REQUEST_FLICKR_UPLOAD = 9;
	private static final int REQUEST_PICASA_UPLOAD = 10;

	/**
	 * A row's position is its index here, so the order is the list order.
	 */
	private final ArrayList<Way> ways = new ArrayList<Way>();

	private File picture;
	private String subFolderName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the caller's orientation. Without the extra, the system chooses.
		setRequestedOrientation(getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		setTitle(R.string.sin_share_title);
		setContentView(R.layout.save_export_main_layout);

		// The intent's data is required and only its path is used, so it must name a local file.
		// Without data this call fails.
		picture = new File(getIntent().getData().getPath());
		subFolderName = getIntent().getStringExtra("subFolderName");

		// Filled before the adapter is set, because the adapter reads the count and rows from
		// ways.
		addWays();

		ListView list = (ListView) findViewById(R.id.export_list_view);
		list.setAdapter(new WaysAdapter());
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's items are the ways in order, so the position indexes ways
				// directly.
				ways.get(position).export();
			}
		});
	}

	/**
	 * The ways out, in the order the list shows them.
	 */
	private void addWays() {
		ways.add(new Way(R.drawable.sin_ic_share_save, getString(R.string.sin_share_save_to_sd_card_title)) {
			@Override
			public void export() {
				askFileName();
			}
		});
		ways.add(new Way(android.R.drawable.ic_dialog_email, getString(ResManager.getResStringId(SaveExportActivity.this, "sin_share_send_email_title"))) {
			@Override
			public void export() {
				sendByEmail();
			}
		});
		ways.add(new Way(R.drawable.facebook_icon, getString(R.string.upload_to_facebook)) {
			@Override
			public void export() {
				Intent intent = new Intent(SaveExportActivity.this, WallPostActivity.class);
				// Both values come from this activity's own intent. "fbAppName" is passed on as
				// "appName", and a missing extra is passed as null.
				intent.putExtra("fbAppId", getIntent().getStringExtra("fbAppId"));
				intent.putExtra("path", picture.getPath());
				intent.putExtra("appName", getIntent().getStringExtra("fbAppName"));
				startActivityForResult(intent, REQUEST_FACEBOOK_WALL_POST);
			}
		});
		ways.add(new Way(R.drawable.flickr_icon, getString(ResManager.getResStringId(SaveExportActivity.this, "sin_share_upload_to_flickr_title"))) {
			@Override
			public void export() {
				// FlickrOAuthActivity logs in first when it has no accepted token, then uploads.
				Intent intent = new Intent(SaveExportActivity.this, FlickrOAuthActivity.class);
				intent.putExtra("fApiKey", getIntent().getStringExtra("fApiKey"));
				intent.putExtra("fApiSecret", getIntent().getStringExtra("fApiSecret"));
				intent.putExtra("method", "uploadPhoto");
				intent.putExtra("fUploadedImgUrl", picture.getPath());
				startActivityForResult(intent, REQUEST_FLICKR_UPLOAD);
			}
		});
		ways.add(new Way(R.drawable.picasa_icon, getString(ResManager.getResStringId(SaveExportActivity.this, "sin_share_upload_to_picasa_title"))) {
			@Override
			public void export() {
				// Signs in first unless a sign-in is stored, then lets the user pick the album.
				Intent intent = new Intent(SaveExportActivity.this, PicasaAuthAndAlbumsActivity.class);
				intent.putExtra("method", "post");
				intent.putExtra("uploadedImgPath", picture.getPath());
				startActivityForResult(intent, REQUEST_PICASA_UPLOAD);
			}
		});
	}

	/**
	 * A wall post that ends with RESULT_CANCELED (upload failed, limit reached) or 128 (token
	 * rejected) failed; RESULT_FIRST_USER is the user going back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful post shows no toast here.
		if (requestCode == REQUEST_FACEBOOK_WALL_POST && resultCode != RESULT_OK && resultCode != RESULT_FIRST_USER) {
			Utils.showToastLong(this, R.string.sin_share_post_to_fb_wall_failed);
		}
		// Only success is toasted for Flickr, and a failed upload shows nothing here.
		if (requestCode == REQUEST_FLICKR_UPLOAD && resultCode == RESULT_OK) {
			Utils.showToastLong(this, R.string.sin_share_upload_to_flickr_success);
		}
		// RESULT_FIRST_USER is the user going back from the sign-in or the upload screen.
		if (requestCode == REQUEST_PICASA_UPLOAD && resultCode != RESULT_FIRST_USER) {
			Utils.showToastLong(this, resultCode == RESULT_OK ? R.string.sin_share_upload_to_picasa_success : R.string.sin_share_upload_to_picasa_failed);
		}
	}

	/**
	 * Asks for the file name, the picture's own name at first, and saves the picture under it.
	 */
	private void askFileName() {
		// Checked before the dialog, so no name is asked for when the card cannot be written.
		if (!FileUtils.isSdcardAvailable()) {
			Utils.showToastShort(this, R.string.sin_share_sdcard_notavailable);
			return;
		}
		View view = View.inflate(this, R.layout.save_export_to_sd_card_layout, null);
		// Final so the OK listener can read the field.
		final EditText fileName = (EditText) view.findViewById(R.id.save_export_filename);
		// Left unchanged, the name is the picture's own. If a file of that name is already in the
		// folder, the save is refused.
		fileName.setText(picture.getName());

		new AlertDialog.Builder(this)
		.setTitle(R.string.sin_share_save_to_sd_card_title)
		.setView(view)
		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The name is used as typed. An empty name gives the folder itself, which exists,
				// so it is refused as taken.
				saveToSdCard(fileName.getText().toString());
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}

	/**
	 * Copies the picture to subFolderName on the SD card and has it scanned, so the gallery shows
	 * it; a file of that name already there is kept and the user is told.
	 */
	private void saveToSdCard(String fileName) {
		// An existing file is never overwritten.
		if (FileUtils.getFileFromSdCard(subFolderName, fileName).exists()) {
			Utils.showToastShort(this, R.string.msg_text_alredy_exists);
			return;
		}
		try {
			// writeSdCard closes the input stream. A picture that cannot be opened also ends in
			// the catch and shows the SD card message.
			File saved = FileUtils.writeSdCard(subFolderName, fileName, new FileInputStream(picture));
			// The scan runs on its own after this returns, and the toast does not wait for it.
			new MediaScannerNotifier(this, saved.getPath(), "image/png");
			Utils.showToastLong(this, getString(R.string.sin_share_saved_in, saved.getPath()));
		} catch (IOException e) {
			e.printStackTrace();
			Utils.showToastShort(this, R.string.sin_share_sdcard_notavailable);
		}
	}

	/**
	 * Offers the picture to the mail apps, with the caller's subject and body.
	 */
	private void sendByEmail() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// This type narrows the chooser to apps that send mail.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, getIntent().getStringExtra("subject"));
		intent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("body"));
		// Attaches the caller's data URI, not a copy saved to the SD card. A missing subject or
		// body is sent as null.
		intent.putExtra(Intent.EXTRA_STREAM, getIntent().getData());
		startActivity(Intent.createChooser(intent, getString(R.string.sin_share_title)));
	}

	/**
	 * One row per way: its icon and title.
	 */
	private class WaysAdapter extends BaseAdapter {

		public int getCount() {
			return ways.size();
		}

		public Object getItem(int position) {
			return ways.get(position);
		}

		public long getItemId(int position) {
			// The id is the position, and so is the index into ways.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row gets both its icon and its text set again, so no stale way shows.
			View row = (convertView != null) ? convertView : View.inflate(SaveExportActivity.this, R.layout.save_export_adapter_category_item_layout, null);
			((ImageView) row.findViewById(R.id.export_category_item_image)).setImageResource(ways.get(position).icon);
			((TextView) row.findViewById(R.id.export_category_item_text)).setText(ways.get(position).title);
			return row;
		}
	}
}
