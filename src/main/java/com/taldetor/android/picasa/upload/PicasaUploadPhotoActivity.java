/*
 * Lets the user add an image, whose file path comes from the launching intent, to one of their
 * Picasa albums with an optional caption. onCreate takes the HTTP transport from the shared
 * PicasaContext, hides the form and calls init. init shows a progress dialog and loads every album
 * page on a worker thread. getAlbums then shows a thumbnail and an album spinner, or a
 * create-album prompt when there are none. The upload button runs uploadPhoto on another thread:
 * it sends the file to a helper server and postPhoto inserts the returned URL into the chosen
 * album. Every path ends through a UI-thread runnable that sets a result and finishes, sharing the
 * one dialog field.
 */
package com.taldetor.android.picasa.upload;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.taldetor.android.L;
import com.taldetor.android.picasa.PicasaAuthAndAlbumsActivity;
import com.taldetor.android.picasa.PicasaContext;
import com.taldetor.android.picasa.R;
import com.taldetor.android.picasa.model.AlbumEntry;
import com.taldetor.android.picasa.model.PhotoEntry;
import com.taldetor.android.picasa.model.PicasaUrl;
import com.taldetor.android.picasa.model.UserFeed;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.PhotoUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PicasaUploadPhotoActivity extends Activity {

	public static final String TAG = "PicasaUploadPhotoActivity - ";

	Context context;
	private Spinner mAlbumSpinner;
	private TextView mNewAlbumTitle;
	private ImageView mPicture;
	private RelativeLayout mPicCaptionLayout;
	private LinearLayout mSelectAlbumTitleLayout;
	private LinearLayout mPhotoCaptionLayout;
	private TextView mText;
	private Button mUploadButton;
	private HttpTransport transport;
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	public static final int DIALOG_STANDART_TEXT = 35;
	public static final int DIALOG_NEW_ALBUM = 36;
	/**
	 * Request codes for the caption-text pickers; onActivityResult accepts only these three.
	 */
	private final int REQUEST_GET_LOCATION_BASED_TEXT = 134;
	private final int REQUEST_GET_DATE_AND_TIME_TEXT = 246;
	private final int REQUEST_GET_COMMON_PHRASE = 345;
	private EditText mCaption = null;
	/**
	 * Read in onCreate from the required extra and used both for the thumbnail and for the file
	 * that is uploaded.
	 */
	private String uploadedImgPath = "";

	/**
	 * Mirrors the caption box through the text watcher, so postPhoto, which runs on a worker
	 * thread, reads this String rather than the widget.
	 */
	private String photoCaption = "";

	/**
	 * Sent as a form parameter and used as a folder segment when the uploaded image's URL is
	 * built.
	 */
	private String appName = "picasaUploads";
	
	/**
	 * One progress dialog slot reused for loading and uploading; each UI-thread callback and
	 * onPause dismisses it only if it is showing.
	 */
	ProgressDialog dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		context = this;

		Intent intent = getIntent();

		// Without the extra there is no image to work on, so the activity throws instead of
		// continuing.
		if (intent.hasExtra("uploadedImgPath")) {
			uploadedImgPath = intent.getStringExtra("uploadedImgPath");
			L.d(TAG, "onCreate() - uploadedImgPath: " + uploadedImgPath);
		} else {
			L.d(TAG, "uploaded img path was not set.");
			throw new IllegalStateException();
		}

		setContentView(R.layout.picasa_upload_layout);

		PicasaContext picasaContext = PicasaContext.getContext();
		transport = picasaContext.getTransport();

		System.out.println("PicasaUploadPhotoActivity : OnCreate() : transport = " + transport);

		// With no transport no request can be made, so the screen ends at once with
		// RESULT_CANCELED and none of the views are set up.
		if (transport == null) {
			Intent i = new Intent();
			setResult(Activity.RESULT_CANCELED, i);
			finish();
		} else {
			mText = (TextView) findViewById(R.id.user_name);
			mPicture = (ImageView) findViewById(R.id.uploaded_picture);
			mPicCaptionLayout = (RelativeLayout) findViewById(R.id.add_caption_layout);
			mAlbumSpinner = (Spinner) findViewById(R.id.albumNames);
			mCaption = (EditText) findViewById(R.id.photo_caption_id);

			mUploadButton = (Button) findViewById(R.id.upload_button);
			mSelectAlbumTitleLayout = (LinearLayout) findViewById(R.id.select_album_title_layout);
			mPhotoCaptionLayout = (LinearLayout) findViewById(R.id.fb_photo_title_layout);
			mNewAlbumTitle = (TextView) findViewById(R.id.picasa_new_album_title);

			mCaption.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				public void afterTextChanged(Editable s) {
					photoCaption = mCaption.getText().toString();
				}
			});
			
			// The whole form stays hidden until getAlbums knows whether albums exist and shows the
			// matching parts.
			mPicture.setVisibility(View.INVISIBLE);
			mPicCaptionLayout.setVisibility(View.INVISIBLE);
			mAlbumSpinner.setVisibility(View.INVISIBLE);
			mSelectAlbumTitleLayout.setVisibility(View.INVISIBLE);
			mPhotoCaptionLayout.setVisibility(View.INVISIBLE);
			mUploadButton.setVisibility(View.INVISIBLE);
			Button newAlbumButton = (Button) findViewById(R.id.picasa_new_album);

			newAlbumButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showDialog(DIALOG_NEW_ALBUM);
				}
			});
			newAlbumButton.setVisibility(View.INVISIBLE);
			mUploadButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {

					try {

						// Cancelling this dialog finishes the screen with RESULT_OK.
						dialog = ProgressDialog.show(context, "", "Uploading, please wait...", true, true,
								new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										L.d(TAG, "PicasaUploadPhoto : Upload photo canceled.");
										Intent intent = new Intent();
										setResult(Activity.RESULT_OK, intent);
										finish();
									}
								});
						// The upload is network I/O, so it runs here; uploadPhoto reports back
						// only through failed or postPhoto, both of which post to the UI thread.
						new Thread() {
							public void run() {
								uploadPhoto();
							}
						}.start();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			Button addStandartTextButton = (Button) findViewById(R.id.add_standart_text_button);
			addStandartTextButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showDialog(DIALOG_STANDART_TEXT);
				}
			});

			init();
		}
	}

	private void init() {
		try {
			// init is also called after a new album is created; once the activity is finishing, no
			// dialog or reload is started.
			if (!isFinishing()) {
				dialog = ProgressDialog.show(context, "", "Loading...", true, true, new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						L.d(TAG, "PicasaUploadPhoto : Loading albums canceled.");
						Intent intent = new Intent();
						// Cancelling the album load returns RESULT_PICASA_UPLOAD_CANCELED, unlike
						// cancelling an upload, which returns RESULT_OK.
						setResult(PicasaAuthAndAlbumsActivity.RESULT_PICASA_UPLOAD_CANCELED, intent);
						finish();
					}
				});	
				new Thread() {
					public void run() {
						try {
							getAlbums();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Filled in feed order, and the spinner titles are built in the same order, so a spinner
	 * position is an index into this list.
	 */
	private final List<AlbumEntry> albums = new ArrayList<AlbumEntry>();
	private UserFeed userFeed;

	private void getAlbums() throws IOException {
		try {
			List<AlbumEntry> albums = this.albums;
			// Cleared first so a reload after creating an album does not list the old entries
			// twice.
			albums.clear();
			// Paging starts at the user's own feed; each page's next link becomes the next URL, so
			// a feed of three pages takes three requests and their albums are joined in order.
			PicasaUrl url = PicasaUrl.relativeToRoot("feed/api/user/default");

			String nextLink;
			do {
				userFeed = UserFeed.executeGet(transport, url);

				PicasaContext picasaContext = PicasaContext.getContext();

				// The album post link is stored in the shared context only from the first page
				// ever seen; createPicasaNewAlbum reads it from there.
				if (picasaContext.getPostLink() == null) {
					picasaContext.setPostLink(userFeed.getPostLink());
				}

				if (userFeed.albums != null) {
					albums.addAll(userFeed.albums);
				}
				nextLink = userFeed.getNextLink();
				url = nextLink != null ? new PicasaUrl(nextLink) : url;
			} while (nextLink != null);

			// Worked out on this thread and captured as finals so the UI runnable can use them.
			final boolean noAlbums = albums.isEmpty();
			final int size = albums.size();

			runOnUiThread(new Runnable() {
				public void run() {
					if (dialog != null && dialog.isShowing())
						dialog.dismiss();

					Bitmap bmp = BitmapFactory.decodeFile(uploadedImgPath);
					// A centred square crop: for an 800x600 image quad is 598, and the draw
					// offsets are 299-400 = -101 and 299-300 = -1, so the middle 598x598 pixels
					// land in b.
					int quad = Math.min(bmp.getWidth(), bmp.getHeight()) - 2;
					Bitmap b = Bitmap.createBitmap(quad, quad, Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(b);
					c.drawBitmap(bmp, quad / 2 - bmp.getWidth() / 2, quad / 2 - bmp.getHeight() / 2, null);
					// Each source bitmap is recycled once it has been copied, leaving only the
					// 90x90 scaled copy held by the drawable.
					bmp.recycle();

					Bitmap scaledBitmap = PhotoUtils.scale(b, 90, 90);
					b.recycle();

					BitmapDrawable d = new BitmapDrawable(scaledBitmap);
					mPicture.setBackgroundDrawable(d);

					// With albums, the spinner and upload button are shown; with none, upload
					// stays hidden because uploadPhoto needs a selected album.
					if (!noAlbums) {
						String[] albumTitles = new String[size];

						for (int i = 0; i < size; i++) {

							albumTitles[i] = albums.get(i).title;
						}

						ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
								android.R.layout.simple_spinner_item, albumTitles);

						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						mAlbumSpinner.setAdapter(adapter);
						// Selecting the first entry means an untouched spinner uploads to
						// albums.get(0).
						mAlbumSpinner.setSelection(0);
						mAlbumSpinner.setScrollBarStyle(2);
						
						mPicture.setVisibility(View.VISIBLE);
						mPicCaptionLayout.setVisibility(View.VISIBLE);
						mPhotoCaptionLayout.setVisibility(View.VISIBLE);
						mSelectAlbumTitleLayout.setVisibility(View.VISIBLE);
						mAlbumSpinner.setVisibility(View.VISIBLE);
						mUploadButton.setVisibility(View.VISIBLE);
						mNewAlbumTitle.setVisibility(View.INVISIBLE);
						findViewById(R.id.picasa_new_album).setVisibility(View.VISIBLE);
					} else {
						mPicture.setVisibility(View.VISIBLE);
						mPhotoCaptionLayout.setVisibility(View.VISIBLE);
						mPicCaptionLayout.setVisibility(View.VISIBLE);
						mNewAlbumTitle.setVisibility(View.VISIBLE);
						mUploadButton.setVisibility(View.INVISIBLE);
						findViewById(R.id.picasa_new_album).setVisibility(View.VISIBLE);

						// GONE, unlike INVISIBLE, also frees the space these views would take.
						mSelectAlbumTitleLayout.setVisibility(View.GONE);
						mAlbumSpinner.setVisibility(View.GONE);
					}
				};
			});
		} catch (HttpResponseException e) {
			e.printStackTrace();
			int statusCode = e.response.statusCode;
			// The body can be read only once, so it is kept for the print and the check below.
			String errorstr = e.response.parseAsString();

			System.out.println("upload : getAlbums : statusCode = statusCode error message : "
					+ errorstr);

			// A 404 whose body is exactly "Unknown user." means the account has no Picasa
			// profile; only that case shows a message and keeps the screen, and every other
			// failure ends it as failed.
			if (statusCode == 404) {
				if (errorstr.equals("Unknown user.")) {

					runOnUiThread(new Runnable() {
						public void run() {

							if (dialog != null && dialog.isShowing())
								dialog.dismiss();

							mText
									.setText("You need to register to https://picasaweb.google.com/ for uploading photos.");
						}
					});
					return;
				}
			}
			failed();
		} catch (Exception e) {
			e.printStackTrace();
			failed();
		}
	}

	// Uploads the image to the helper server, then adds its public URL to the selected album.
	public void uploadPhoto() {
		// The photo is not sent to Picasa directly: the helper server stores it and Picasa is
		// given its public URL.
		String serverUrl = "https://upload-host.example/android/fbWallPost/";
		String params = "=1" + "&appName=" + appName;
		// Set once the photo has been handed to postPhoto, which ends the screen itself; every
		// other way out of here is a failure.
		boolean posted = false;

		try {
			FileInputStream iStream = new FileInputStream(uploadedImgPath);
			String response = NetUtils.doUpload(iStream, serverUrl + "uploadImage.php", params, ".jpg");
			L.d(TAG, "uploadPhoto() : Response : " + response);
			if (response != null) {
				JSONObject json = new JSONObject(response);
				// Only a status of "ok" goes on; a missing key makes getString throw
				// JSONException, which is caught below and leads to failed.
				boolean ok = json.getString("status").equals("ok");
				if (ok) {
					// Example: a returned imageUrl of a.jpg gives the server base, then
					// /uploaded/picasaUploads/a.jpg.
					String imageUrl = serverUrl + "/uploaded/" + appName + "/" + json.getString("imageUrl");
					postPhoto(transport, albums.get(mAlbumSpinner.getSelectedItemPosition()), imageUrl);
					// Set only after postPhoto returns, so an IOException thrown inside it still
					// leaves posted false and ends in failed.
					posted = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		}
		if (!posted) {
			failed();
		}
	}

	/** Ends the screen as failed: the progress dialog goes and the caller gets RESULT_CANCELED. */
	private void failed() {
		// Callers run on worker threads, while dismissing the dialog and finishing must happen on
		// the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}
		});
	}

	private void postPhoto(HttpTransport transport, AlbumEntry album, String imgUrl) throws IOException {
		// A malformed URL throws MalformedURLException, an IOException, so uploadPhoto treats it
		// as a failed upload.
		URL photoUrl = new URL(imgUrl);
		// A caption that trims to empty, such as three spaces, is replaced with the title
		// "PhotoShare".
		final PhotoEntry photo = PhotoEntry.executeInsert(transport, album.getFeedLink(), photoUrl,
				("".equals(photoCaption.trim())) ? "PhotoShare" : photoCaption);

		runOnUiThread(new Runnable() {
			public void run() {

				if (dialog != null && dialog.isShowing())
					dialog.dismiss();

				// A null entry from the insert is reported as RESULT_CANCELED; any other entry
				// counts as success.
				if (photo == null) {
					Intent i = new Intent();
					setResult(RESULT_CANCELED, i);
					finish();
				} else {
					L.d(TAG, " Success : photo title = " + photo.title);
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_STANDART_TEXT:
			AlertDialog.Builder textBuilder = new AlertDialog.Builder(this);
			// The item positions follow getTextString, so case 2 can only be picked when location
			// permission is granted.
			textBuilder.setItems(getTextString(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichItem) {
					Intent intent;
					switch (whichItem) {
					case 0:
						intent = new Intent(context, CommonPhraseListActivity.class);
						startActivityForResult(intent, REQUEST_GET_COMMON_PHRASE);
						break;
					case 1:
						intent = new Intent(context, DateAndTimeListActivity.class);
						startActivityForResult(intent, REQUEST_GET_DATE_AND_TIME_TEXT);
						break;
					case 2:
						intent = new Intent(context, LocationListActivity.class);
						startActivityForResult(intent, REQUEST_GET_LOCATION_BASED_TEXT);
						break;
					default:
						break;
					}
					// The list closes after any pick; the chosen text arrives later through
					// onActivityResult.
					dialog.cancel();
				}
			});
			dialog = textBuilder.create();
			break;
		case DIALOG_NEW_ALBUM:
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.picasa_new_album_layout, null);
			final EditText albumName = (EditText) layout.findViewById(R.id.picasa_new_album_name);
			final EditText albumDesc = (EditText) layout.findViewById(R.id.picasa_new_album_desc);

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.picasa_new_album)).setView(layout).setNegativeButton(
							getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							}).setPositiveButton(getResources().getString(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Both values are passed as typed; createPicasaNewAlbum
									// supplies a default title when the name is empty.
									String name = albumName.getText().toString();
									String desc = albumDesc.getText().toString();
									createPicasaNewAlbum(name, desc);
								}
							});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	private void createPicasaNewAlbum(String albumName, String albumDesc) {
		String title = albumName.equals("") ? "gallery.example" : albumName;

		System.out.println();

		final AlbumEntry album = new AlbumEntry();
		// Albums made here are always created with private access.
		album.access = "private";
		album.title = title;

		// The insert is network I/O, so it runs on a worker thread; the reload's dialog is shown
		// back on the UI thread.
		new Thread() {
			public void run() {
				try {
					// Uses the post link that getAlbums stored, then reloads through init so the
					// new album shows up in the spinner.
					AlbumEntry.executeInsert(transport, album, PicasaContext.getContext().getPostLink());
					runOnUiThread(new Runnable() {
						public void run() {
							init();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from one of the three pickers counts; its "text" extra is appended to
		// the caption, and the watcher copies it into photoCaption.
		if (resultCode == Activity.RESULT_OK
				&& (requestCode == REQUEST_GET_LOCATION_BASED_TEXT || requestCode == REQUEST_GET_COMMON_PHRASE || requestCode == REQUEST_GET_DATE_AND_TIME_TEXT)) {

			String text = data.getExtras().getString("text");
			mCaption.append(text);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets the cancel result before the superclass handles the key, so the caller sees
		// RESULT_PICASA_UPLOAD_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			L.d(TAG, "Finishing PicasaUploadPhotoActivity");
			Intent intent = new Intent();
			setResult(PicasaAuthAndAlbumsActivity.RESULT_PICASA_UPLOAD_CANCELED, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onPause() {
		super.onPause();
		// No progress dialog is left attached once the activity leaves the foreground; a later
		// callback finds it not showing and skips dismiss.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
	/**
	 * Returns two labels, or three when this package holds ACCESS_FINE_LOCATION; their order must
	 * match the case numbers in onCreateDialog.
	 */
	private String[] getTextString() {

		String[] textsWithLoc, texts;
		texts = new String[] { "Common Phrase", "Date and Time" };
		int perm = this.getPackageManager().checkPermission(
				Manifest.permission.ACCESS_FINE_LOCATION, this.getPackageName());
		if (perm == PackageManager.PERMISSION_GRANTED) {
			textsWithLoc = new String[] { "Common Phrase", "Date and Time", "Location Based" };
		} else {
			textsWithLoc = texts;
		}
		return textsWithLoc;
	}
}
