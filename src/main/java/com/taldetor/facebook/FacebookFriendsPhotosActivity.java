/*
 * Shows the photos of one album in a grid and returns the full-size URL of the tapped photo as
 * "path". onCreate requires the album id and takes the album name and friend picture URL if they
 * are present. It requests the album's photos only when the session is valid and a network is
 * available, and shows a cancelable dialog while waiting. The listener downloads the friend's
 * picture, then parses the reply and updates every view inside a single UI-thread runnable. An
 * empty album only changes the header text; otherwise thumbnails fill the grid, and a tap sets
 * RESULT_OK and finishes.
 */
package com.taldetor.facebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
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
 * <b> Photos of a facebook friend's album.</b>.
 */
public class FacebookFriendsPhotosActivity extends ImageActivity {
	
	public static final String TAG = "FacebookFriendsPhotosActivity - ";
	private Facebook mFacebook;
	private TextView mText;
	private ImageView mImage;
	private AsyncFacebookRunner mAsyncRunner;
	public Button mAlbumButton;
	
	Context context;
	
	FacebookImageAdapter adapter;
	
	public GridView gridview = null;
	
	ProgressDialog progressDialog = null;
	
	/**
	 * If this is still empty when photos are shown, it is replaced with "Album Pictures".
	 */
	private String albumId = "";
	private String albumName = "";
	private String friendImgUrl = "";

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                
        context = this;
        
        Intent intent = getIntent();
        
        // Only the album id is required; without it onCreate throws.
        if (intent.hasExtra("fbFriendAlbumId")) {
			albumId = intent.getStringExtra("fbFriendAlbumId");
			L.d(TAG, "onCreate() - albumId: " + albumId);
		} else {
			throw new IllegalStateException();
		}
        
        if (intent.hasExtra("fbFriendAlbumName")) {
			albumName = intent.getStringExtra("fbFriendAlbumName");
			L.d(TAG, "onCreate() - albumName: " + albumName);
		} else {
			// A missing album name is only reported
			try {
				throw new IllegalStateException();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        // This extra is optional; when it is absent the URL stays "", so no picture is downloaded
        // and the header image stays hidden.
        if (intent.hasExtra("fbFriendImgUrl")) {
			friendImgUrl  = intent.getStringExtra("fbFriendImgUrl");
			L.d(TAG, "onCreate() - friendName: " + friendImgUrl);
		}
        
        setContentView(R.layout.fb_main_layout);
        
        mText = (TextView) findViewById(R.id.friend_name);
        
        mImage = (ImageView) findViewById(R.id.friend_image);
        
        // The layout's logout button is reused as a back-to-albums button.
        mAlbumButton = (Button) findViewById(R.id.logoutButton);
        mAlbumButton.setText("Albums");
        mAlbumButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// FacebookFriendsAlbumsActivity passes on only RESULT_OK, so canceling here
            	// returns to its album grid.
            	setResult(RESULT_CANCELED);
            	finish();
            }
        });
                
        // Initialize the album photos gridview
        gridview = (GridView) findViewById(R.id.gridview);
        
        mFacebook = FacebookLoginManager.getmFb();
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        
        SessionStore.restore(mFacebook, this.getApplicationContext());

		// Unlike the albums screen, this screen also needs a network connection; without one
		// nothing loads.
		if (mFacebook.isSessionValid() && NetUtils.isNetworkAvailable(this)) {
			
			getAlbumPhotos(albumId);

		} 
    }
    
    public void getAlbumPhotos(String albumId) {
		progressDialog = ProgressDialog.show(context, "", "Loading Album Photos, please wait...", true, true, new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		// The reply is handled by AlbumPhotoRequestListener.onComplete.
		mAsyncRunner.request(albumId+"/photos", new AlbumPhotoRequestListener());
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	L.d(TAG, "Finishing FacebookFriendsPhotosActivity");
        	setResult(RESULT_CANCELED);
        	finish();
        }

        return super.onKeyDown(keyCode, event);
    }
    
    //For Friends
	public class AlbumPhotoRequestListener extends BaseRequestListener {
		/**
		 * Downloads the friend's picture, then parses the photo list and updates the views on the
		 * UI thread.
		 */
		@Override
		public void onComplete(final String response) {

			// The friend's profile picture is downloaded here, off the UI thread.
			final Drawable d = friendImgUrl.equals("") ? null : NetUtils.downloadImage(friendImgUrl, false, null, null);

			runOnUiThread(new Runnable() {
				public void run() {

					try {
						L.d(TAG, response);

						try {
							// The dialog is dismissed before parsing, so it disappears even when
							// the reply cannot be parsed.
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						JSONObject json = Util.parseJson(response);
						JSONArray data = json.getJSONArray("data");

						// An album with zero photos only changes the header text; the grid keeps
						// whatever it showed before.
						if (data.length() == 0) {

							mText.setText(albumName + " album is empty.");

						} else {

							adapter = new FacebookImageAdapter(context, FacebookFriendsPhotosActivity.this, false, false, data.length());

							for (int i = 0; i < data.length(); i++) {
								// "picture" is the thumbnail URL shown in the grid, and "source"
								// is the full-size URL returned on a tap; both keys are required.
								String picture_small = data.getJSONObject(i).getString("picture");
								String picture_big = data.getJSONObject(i).getString("source");
								FacebookImage facebookImage = new FacebookImage();
								facebookImage.setImageUrl(picture_small);
								facebookImage.setImageSource(picture_big);
								adapter.addItem(facebookImage);
							}

							gridview.setAdapter(null);

							// This fallback title is used when the album name extra was missing.
							if(albumName.equals("")) {
								albumName = "Album Pictures";
							}
							
							mText.setText(albumName);

							// Set the profile picture of the selected friend
							if (!friendImgUrl.equals("")) {
								mImage.setVisibility(View.VISIBLE);
								mImage.setImageDrawable(d);
							}

							gridview.setAdapter(adapter);

							gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
									
									Intent myIntent = new Intent();
				                    // The position maps to imagesArray in the order items were
				                    // added; the album screen passes this source URL on as its own
				                    // "path".
				                    myIntent.putExtra("path", adapter.imagesArray.get(position).getImageSource() );

				                    setResult(RESULT_OK, myIntent);
				                    
				                    finish();
								}
							});
						}

					} catch (JSONException e) {
						// Errors are only logged; the dialog is already gone, so the screen shows
						// an empty grid.
						L.d(TAG, "JSON Error in response");
					} catch (FacebookError e) {
						L.d(TAG, "Facebook Error: " + e.getMessage());
					}

				}
			});

		}
	}
    
}
