/*
 * Shows a friend's photo albums in a grid and hands the user's choice back to the activity that
 * started this one. onCreate reads the friend's id, name and picture URL from the intent. If the
 * restored session is valid, it asks the Graph API for the friend's albums through an
 * AsyncFacebookRunner and shows a cancelable progress dialog. AlbumRequestListener parses the
 * reply, builds the adapter and then moves to the UI thread to dismiss the dialog and fill the
 * grid. Tapping an album either returns its id and name at once or, when the "direct" extra is
 * true, opens FacebookFriendsPhotosActivity and passes the photo path it returns on as this
 * activity's own result.
 */
package com.taldetor.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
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
 * <b> List of a facebook friend's albums.</b>.
 */
public class FacebookFriendsAlbumsActivity extends ImageActivity {
	
	public static final String TAG = "FacebookFriendsAlbumsActivity - ";
	/**
	 * Request code used when opening the photo grid; onActivityResult matches on it to pass the
	 * chosen photo path on.
	 */
	private static final int REQUEST_GET_ALBUM_PHOTO = 0;
	
	private Facebook mFacebook;
	private TextView mText;
	private ImageView mImage;
	private AsyncFacebookRunner mAsyncRunner;
	public Button mFriendsButton;
	
	Context context;
	
	FacebookImageAdapter adapter;
	
	public GridView gridview = null;
	
	ProgressDialog progressDialog = null;
	
	private String selectedFriendId = "";
	private String selectedFriendName = "";
	/**
	 * An empty string means the friend has no picture URL; both the download and the header image
	 * are skipped in that case.
	 */
	private String selectedFriendImageUrl = "";
	
	/**
	 * When true, tapping an album opens the photo grid from here instead of returning the album to
	 * the caller.
	 */
	private boolean direct = false;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to run before setContentView below, or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                
        context = this;
        
        Intent intent = getIntent();
        
        // The friend id, name and picture URL extras are required; if any one is missing, onCreate
        // throws and the activity never shows.
        if (intent.hasExtra("fbFriendId")) {
			selectedFriendId = intent.getStringExtra("fbFriendId");
			L.d(TAG, "onCreate() - selectedFriendId: " + selectedFriendId);
		} else {
			throw new IllegalStateException();
		}
        
        if (intent.hasExtra("fbSelectedFriendName")) {
			selectedFriendName = intent.getStringExtra("fbSelectedFriendName");
			L.d(TAG, "onCreate() - selectedFriendName: " + selectedFriendName);
		} else {
			throw new IllegalStateException();
		}
        
        if (intent.hasExtra("fbSelectedFriendImageUrl")) {
        	selectedFriendImageUrl = intent.getStringExtra("fbSelectedFriendImageUrl");
			L.d(TAG, "onCreate() - selectedFriendImageUrl: " + selectedFriendImageUrl);
		} else {
			throw new IllegalStateException();
		}
        
		if(intent.hasExtra("direct")) {
			this.direct = intent.getBooleanExtra("direct", false);
			L.d(TAG, "onCreate() - direct: " + this.direct);
		} else {
			// A missing "direct" extra is tolerated
			try {
				throw new IllegalStateException();
			} catch (Exception e) {
			}
		} 
        
        setContentView(R.layout.fb_main_layout);
        
        // The layout's logout button is reused as a "Friends" back button.
        mFriendsButton = ((Button)findViewById(R.id.logoutButton));
        mFriendsButton.setText("Friends");
        mFriendsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// A canceled result tells the caller that no album was picked.
            	setResult(RESULT_CANCELED);
            	finish();
            }
        });
        
        mText = (TextView) findViewById(R.id.friend_name);
        
        mImage = (ImageView) findViewById(R.id.friend_image);
                
        // Initialize the selected friend albums gridview
        gridview = (GridView) findViewById(R.id.gridview);
        
        mFacebook = FacebookLoginManager.getmFb();
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        
        // The stored session is restored into the shared instance before the validity check below
        // reads it.
        SessionStore.restore(mFacebook, this.getApplicationContext());

		// With an invalid session no request is sent and no dialog is shown, so the grid stays
		// empty.
		if (mFacebook.isSessionValid()) {
			
			getFacebookFriendAlbums(selectedFriendId);

		} 
    }
    
    public void getFacebookFriendAlbums(String friendId) {
		// The dialog has no title, is indeterminate and can be canceled; canceling it, for example
		// with the back key, finishes the activity.
		progressDialog = ProgressDialog.show(context, "","Loading " + selectedFriendName + "'s Albums, please wait...", true, true, new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		// For friendId "12345" the Graph path is "12345/albums"; the reply arrives in
		// AlbumRequestListener.onComplete.
		mAsyncRunner.request(friendId+"/albums", new AlbumRequestListener());
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       
        // The back key ends the screen with a canceled result, and the event is still passed on to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	L.d(TAG, "Finishing FacebookFriendsAlbumsActivity");
        	setResult(RESULT_CANCELED);
        	finish();
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {

        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) 
        {
            case REQUEST_GET_ALBUM_PHOTO:
            {
                // Only RESULT_OK is passed on; a canceled photo grid leaves this album grid open
                // so another album can be picked.
                if (resultCode == Activity.RESULT_OK) 
                {
                	// "path" is the full-size source URL of the tapped photo, as set by
                	// FacebookFriendsPhotosActivity.
                	String path = data.getExtras().getString("path");
                    
                    Intent intent = new Intent();
                    intent.putExtra("path", path);
                    
                    // Returning the path to this activity's own caller makes the album-then-photo
                    // pick arrive as a single result.
                    setResult(RESULT_OK, intent);
                    
                    finish();
                }
            }
            break;
        }
    }
    
    //For Friends
	public class AlbumRequestListener extends BaseRequestListener {
		/**
		 * Turns the albums reply into FacebookImage items that carry the album id, name and link,
		 * then fills the grid on the UI thread.
		 */
		@Override
		public void onComplete(final String response) {

			try {
				Log.w(TAG, response);

				// A reply that carries an error shows up as a FacebookError and is caught below;
				// in that case the UI is not touched.
				JSONObject json = Util.parseJson(response);
				JSONArray data = json.getJSONArray("data");
				// The profile picture of the selected friend is downloaded here, off the UI thread.
				final Drawable d = selectedFriendImageUrl.equals("") ? null : NetUtils.downloadImage(selectedFriendImageUrl, false, null, null);

				adapter = new FacebookImageAdapter(context, FacebookFriendsAlbumsActivity.this, true, false, data.length());

				for (int i = 0; i < data.length(); i++) {
					// Every album must have "id", "name" and "link"; one missing key throws
					// JSONException and the whole list is dropped.
					String id = data.getJSONObject(i).getString("id");
					String name = data.getJSONObject(i).getString("name");
					String link = data.getJSONObject(i).getString("link");
					FacebookImage facebookImage = new FacebookImage();
					facebookImage.setImageId(id);
					facebookImage.setImageTitle(name);
					facebookImage.setImageUrl(link);
					adapter.addItem(facebookImage);
				}

				// Views may only be touched on the UI thread, so all widget work is posted there.
				runOnUiThread(new Runnable() {
					public void run() {
						gridview.setAdapter(null);
						try {
							// The user may already have canceled the dialog, so it is dismissed
							// only while it is still showing.
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						mText.setText(selectedFriendName + "'s Albums");

						// Set the profile picture of the selected friend
						if (!selectedFriendImageUrl.equals("")) {
							mImage.setVisibility(View.VISIBLE);
							mImage.setImageDrawable(d);
						}

						gridview.setAdapter(adapter);

						gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {

								Intent myIntent = new Intent();
								// The position indexes adapter.imagesArray in the order items were
								// added, so each grid cell maps to its album.
								myIntent.putExtra("fbFriendAlbumId", adapter.imagesArray.get(position).getImageId());
								myIntent.putExtra("fbFriendAlbumName", adapter.imagesArray.get(position).getImageTitle());
								myIntent.putExtra("fbFriendImgUrl", selectedFriendImageUrl);
								
								// In the non-direct case the caller receives the album id, album
								// name and friend picture URL.
								if(!direct) {
									setResult(RESULT_OK, myIntent);
									finish();
								} else {
									Intent intent = new Intent(context, FacebookFriendsPhotosActivity.class);
									intent.putExtra("fbFriendAlbumId", adapter.imagesArray.get(position).getImageId());
									intent.putExtra("fbFriendAlbumName", adapter.imagesArray.get(position).getImageTitle());
									intent.putExtra("fbFriendImgUrl", selectedFriendImageUrl);
									// The photo grid's answer comes back through onActivityResult
									// under REQUEST_GET_ALBUM_PHOTO.
									startActivityForResult(intent, REQUEST_GET_ALBUM_PHOTO);
								}
								
								
							}
						});
						
					}

				});

			} catch (JSONException e) {
				// Errors are only logged; the progress dialog stays up until the user cancels it.
				L.d(TAG, "JSON Error in response");
			} catch (FacebookError e) {
				L.d(TAG, "Facebook Error: " + e.getMessage());
			}
		}
	}
}
