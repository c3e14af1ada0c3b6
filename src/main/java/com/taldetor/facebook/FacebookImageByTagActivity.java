/*
 * Shows a grid of Facebook pictures chosen by overridable hooks: graphPath picks the Graph
 * request, toImage turns each answer item into a cell or skips it, and title and emptyText give
 * the texts. onCreate restores the stored session, and only with a valid session and a network
 * does it show a cancellable progress dialog and start the asynchronous request.
 * PhotosRequestListener then parses the answer on the UI thread, fills the adapter and wires
 * clicks to return the picked picture's source. Without a session or network nothing is requested
 * and the grid stays empty.
 */
package com.taldetor.facebook;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.taldetor.android.L;
import com.taldetor.android.util.NetUtils;
import com.taldetor.facebook.adapter.FacebookImageAdapter;
import com.taldetor.facebook.adapter.ImageActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid of the photos the signed-in user is tagged in ("me/photos"); a pick returns the photo's
 * full-size "path" to the caller. A Facebook error ends the screen with RESULT_FACEBOOK_ERROR.
 */
public class FacebookImageByTagActivity extends ImageActivity {

	public static final String TAG = "FacebookImageByTagActivity - ";

	private GridView gridview;
	private TextView mText;
	private ProgressDialog progressDialog;
	private FacebookImageAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.fb_main_layout);
		// The layout's logout button is reused as Back, which finishes without setting a result,
		// so the caller gets RESULT_CANCELED.
		Button backButton = (Button) findViewById(R.id.logoutButton);
		backButton.setText("Back");
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mText = (TextView) findViewById(R.id.friend_name);
		mText.setText(title());
		gridview = (GridView) findViewById(R.id.gridview);

		Facebook facebook = FacebookLoginManager.getmFb();
		// The shared instance must get the saved token first, so that isSessionValid below
		// reflects the stored session.
		SessionStore.restore(facebook, getApplicationContext());
		if (facebook.isSessionValid() && NetUtils.isNetworkAvailable(this)) {
			// Cancelling the progress dialog, which the last flag makes cancellable, finishes the
			// screen.
			progressDialog = ProgressDialog.show(this, "", "Loading " + title() + ", please wait...", true, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
			// The answer arrives on a background thread in PhotosRequestListener.onComplete.
			new AsyncFacebookRunner(facebook).request(graphPath(), new PhotosRequestListener());
		}
	}

	protected String title() {
		return "Photos of you";
	}

	protected String graphPath() {
		return "me/photos";
	}

	protected String emptyText() {
		return "You are not tagged in any photo.";
	}

	/**
	 * The grid's image of an item of the answer's data, or null for an item without a picture.
	 */
	protected FacebookImage toImage(JSONObject item) throws JSONException {
		// getString throws JSONException for an item missing either field, so one such item ends
		// the whole parse in the listener's catch.
		FacebookImage image = new FacebookImage();
		image.setImageUrl(item.getString("picture"));
		image.setImageSource(item.getString("source"));
		return image;
	}

	public class PhotosRequestListener extends BaseRequestListener {
		public void onComplete(final String response) {
			// Views may be touched only on the UI thread, so all parsing and adapter work is
			// posted there.
			runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					try {
						JSONArray data = Util.parseJson(response).getJSONArray("data");
						// The slot array is sized to the full item count, which is never less than
						// the number of cells kept after skipping, so no position goes past it.
						adapter = new FacebookImageAdapter(FacebookImageByTagActivity.this, FacebookImageByTagActivity.this, false, false, data.length());
						for (int i = 0; i < data.length(); i++) {
							FacebookImage image = toImage(data.getJSONObject(i));
							if (image != null) {
								adapter.addItem(image);
							}
						}
						// When every item was skipped or data was empty, only the heading changes
						// and no click handler is set.
						if (adapter.getCount() == 0) {
							mText.setText(emptyText());
							return;
						}
						gridview.setAdapter(adapter);
						gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								Intent intent = new Intent();
								// position indexes imagesArray directly because cells keep the
								// order in which items were added.
								intent.putExtra("path", adapter.imagesArray.get(position).getImageSource());
								setResult(RESULT_OK, intent);
								finish();
							}
						});
					} catch (JSONException e) {
						// A malformed answer is only logged; the screen stays open with the
						// progress dialog already gone.
						L.d(TAG, "JSON Error in response");
					} catch (FacebookError e) {
						L.d(TAG, "Facebook Error: " + e.getMessage());
						// parseJson raises FacebookError when the answer carries an error, and the
						// caller learns of it through this result code.
						setResult(FacebookMainScreenActivity.RESULT_FACEBOOK_ERROR);
						finish();
					}
				}
			});
		}
	}
}
