/*
 * Shows the signed-in user's photo albums in a grid and hands a photo path chosen on a later
 * screen back to its caller. onCreate restores the session on the shared Facebook object and, if
 * it is valid and the network is up, requests "me". UserInfoRequestListener shows the user's name
 * and then calls getAlbums, which requests "me/albums". AlbumRequestListener fills the grid, and a
 * tap opens the album's photos for a result that onActivityResult passes back. The progressDialog
 * field is shared by these steps, and each one checks it before dismissing it.
 */
package com.taldetor.facebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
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
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.L;
import com.taldetor.android.util.NetUtils;
import com.taldetor.facebook.adapter.FacebookImageAdapter;
import com.taldetor.facebook.adapter.ImageActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookMyAlbumsActivity extends ImageActivity {
    
	public static final String TAG = "FacebookImageActivity - ";
    private static final int REQUEST_GET_PHOTOS = 1;
    /**
     * Holds the activity itself so the inner listeners and anonymous classes can build dialogs and
     * intents.
     */
    Context context;
    public GridView gridview = null;
    ProgressDialog progressDialog = null;
	/**
	 * Replaced on every albums response; the click listener reads imagesArray from this field, so
	 * a tapped position indexes the latest adapter.
	 */
	FacebookImageAdapter adapter;
    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;

    private Button mBackButton;
    private TextView mText;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context = this;
        setContentView(R.layout.fb_main_layout);
        mBackButton = (Button) findViewById(R.id.logoutButton);
        mBackButton.setText("Back");
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
        mText = (TextView) findViewById(R.id.friend_name);
        gridview = (GridView) findViewById(R.id.gridview);
        
        // Uses the Facebook object held by FacebookLoginManager, and restore then fills its
        // session from stored data.
        mFacebook = FacebookLoginManager.getmFb();
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        SessionStore.restore(mFacebook, getApplicationContext());
        
        // With no valid session or no network, nothing is requested and the grid stays empty,
        // because no other path starts loading.
        if (mFacebook.isSessionValid() && NetUtils.isNetworkAvailable(this)) {
        	getUserInfo();
        }
        
        // Init google analytics
 		try {
 			GoogleAnalyticsTracker.getInstance().trackPageView("fb_my_albums");
 		} catch (Exception e) {
 			e.printStackTrace();
 		}
    }
    
    public void getUserInfo() {
        // The reply comes back off the UI thread in UserInfoRequestListener, which chains on to
        // getAlbums.
        mAsyncRunner.request("me", new UserInfoRequestListener());
    }
    
    public void getAlbums() {
    	// Any earlier dialog is dismissed before the field is replaced, so a second call does not
    	// leave a dialog on screen that no field refers to.
    	if (progressDialog != null && progressDialog.isShowing()) 
    		progressDialog.dismiss();
		// Cancelling the dialog finishes the activity, but the request keeps running, so the album
		// callback checks isFinishing before dismissing.
		progressDialog = ProgressDialog.show(
				context, "", "Loading Albums, please wait...", true,
				true, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
    	mAsyncRunner.request("me/albums", new AlbumRequestListener());
    }

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (progressDialog != null && progressDialog.isShowing())
    			progressDialog.dismiss();	
		// Only a successful return from the photo screen started with REQUEST_GET_PHOTOS is passed
		// on: "path" is copied into a new result intent for this activity's caller. Any other
		// result leaves the album grid open.
		if (resultCode == RESULT_OK && requestCode == REQUEST_GET_PHOTOS) {
			String path = data.getExtras().getString("path");
			Intent intent = new Intent();
			intent.putExtra("path", path);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
   
    public class AlbumRequestListener extends BaseRequestListener {
        public void onComplete(final String response) {
        	// Graph callbacks arrive on a worker thread, so all parsing and view updates are
        	// posted to the UI thread.
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
			        try {
			            if (progressDialog != null && progressDialog.isShowing() && !isFinishing() ) {
			            	progressDialog.dismiss();	
			            }
			            L.d(TAG, response);
			    		// A parse failure or a FacebookError is caught below and only logged,
			    		// which leaves the grid empty.
			    		JSONArray albums = Util.parseJson(response).getJSONArray("data");
			    		if (albums.length() != 0) {
			    			// One FacebookImage is built per album, taking its id, title and URL
			    			// from the album's "id", "name" and "link".
			    			adapter = new FacebookImageAdapter(context, FacebookMyAlbumsActivity.this, true, false, albums.length());
			    			String albumId, albumLink;
			    			String albumName;
			    			for (int i = 0; i < albums.length(); i++) {
			    				albumId = albums.getJSONObject(i).getString("id");
			    				if (albums.getJSONObject(i).has("name"))
			    					albumName = albums.getJSONObject(i).getString("name");
			    				else
			    					albumName = "picturehub.example";
			    				// A missing "link" throws JSONException and ends the loop, and
			    				// since setAdapter comes after the loop, none of the albums built
			    				// so far are shown.
			    				albumLink = albums.getJSONObject(i).getString("link");
			    				
			    				FacebookImage image = new FacebookImage();
			    				image.setImageId(albumId);
			    				image.setImageTitle(albumName);
			    				image.setImageUrl(albumLink);
			    				adapter.addItem(image);
			    			}
			    			gridview.setAdapter(adapter);
			    			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    				@Override
			    				public void onItemClick(AdapterView<?> parent,
			    						View v, int position, long id) {
			    					// The request code matches the check in onActivityResult, so a
			    					// path picked on the photo screen travels back through this
			    					// activity.
			    					Intent intent = new Intent(context, FacebookFriendsPhotosActivity.class);
			    					intent.putExtra("fbAppId", "YOUR_FACEBOOK_APP_ID");
			    					intent.putExtra("fbFriendAlbumId", adapter.imagesArray.get(position).getImageId());
			    					
			    					intent.putExtra("fbFriendAlbumName", adapter.imagesArray.get(position).getImageTitle());
			    					startActivityForResult(intent, REQUEST_GET_PHOTOS);
			    				}
			    			});
			    		}
			    		else {
			    			// Reached when the "data" array is empty.
			    			mText.setText("You have not created albums.");
			    		}
			        } catch (JSONException e) {
			        	e.printStackTrace();
			            L.d(TAG, "JSON Error in response");
			        } catch (FacebookError e) {
			            L.d(TAG, "Facebook Error: " + e.getMessage());
			        }
				}
			});
        }
    }
    
    public class UserInfoRequestListener extends BaseRequestListener {
        public void onComplete(final String response) {
       	 try {
       		 // Parsing runs on the request thread, and only the name is carried to the UI thread.
       		 JSONObject user = Util.parseJson(response);
       		 final String my_name = user.getString("name");
       		 runOnUiThread(new Runnable() {
       		       public void run() {
						try {
							if ((progressDialog != null) && progressDialog.isShowing()) {
								progressDialog.dismiss();
								// Nulling the field lets getAlbums create a fresh dialog right
								// after.
								progressDialog = null;
							}
							mText.setText(my_name);
							// Albums are requested only after the user lookup succeeds, so a
							// failed "me" request never loads the grid.
							getAlbums();
						} catch(Exception e) {
							e.printStackTrace();
						}
       		       }
       		     });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FacebookError e) {
            e.printStackTrace();
            // A FacebookError ends this screen with RESULT_FACEBOOK_ERROR so the caller can react.
            setResult(FacebookMainScreenActivity.RESULT_FACEBOOK_ERROR);
        	finish();
        }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back finishes the activity and still passes the key on to the superclass.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		L.d(TAG, "Finishing FacebookImageActivity");
    		finish();
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing is dismissed so its window does not outlive the activity.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
}
