/*
 * Shows the user's Facebook friends in a grid and walks from a chosen friend to an album and then
 * to a photo, returning that photo's path to the calling activity. onCreate reads the useAuth,
 * fbAppId and fbToken extras and picks how the session is obtained: from a passed token, from the
 * login manager with an auth listener waiting for login, or from the session already shared. Once
 * the session is valid, "me" is requested; its listener shows the name and then requests
 * "me/friends", whose listener fills the grid adapter. Clicking a friend fetches its picture on a
 * background thread, stores the friend's id, name and picture in fields, and opens the albums
 * screen. Results from the albums and photos screens are chained in onActivityResult.
 */
package com.taldetor.facebook;

import android.app.Activity;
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

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendsActivity extends ImageActivity{
	
    /**
     * Passed to FacebookLoginManager.init only on the auth path when no token was given.
     */
    private static final String[] PERMISSIONS = new String[] {"offline_access", "user_photos", "friends_photos"};
    
    /**
     * Set only when the auth path found no valid session; it then waits for SessionEvents to
     * report the login outcome.
     */
    FacebookFriendsAuthListener fbFriendsAuthListener = null;
    
    private TextView mText;
    private AsyncFacebookRunner mAsyncRunner;
    public GridView gridview = null;
    
    ProgressDialog progressDialog = null;
    
    private Facebook mFacebook;
    FacebookImageAdapter adapter; //Custom Adapter to Display images
    Context context;

    /**
     * Written on the item-click thread and read by openFriendAlbum on the UI thread; they persist
     * so a cancelled photo screen can reopen the same friend's albums.
     */
    private String currentFriendId = "";
    private String currentFriendName = "";
    private String currentFriendImgUrl = "";    
    
    private boolean useAuth = false;
    private String fbAppId = "";
    public String facebookToken = null;
    
    public Button backButton;
    
    /**
     * Tell the albums and photos child screens apart in onActivityResult.
     */
    private static final int REQUEST_GET_ALBUM = 12; 
    private static final int REQUEST_GET_ALBUM_PHOTO = 13;
    
    public static final String TAG = "FacebookFriendsActivity - ";    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
        
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	context = this;
    	
    	// avem un intent received
    	Intent intent = getIntent();

    	// Without the useAuth extra, useAuth stays false and the shared-session path below is
    	// taken.
    	if (intent.hasExtra("useAuth")){
    		
    		useAuth = intent.getBooleanExtra("useAuth", false);
    		
    		L.d(TAG, "onCreate() - needAuth: " + useAuth);
    			
    		// daca avem nevoie de autentificare, atunci luam si fbAppID si setam autentificarea 
    		if(useAuth){
    		
        		if (intent.hasExtra("fbAppId")){
        			
        			fbAppId = intent.getStringExtra("fbAppId");
        			
        			L.d(TAG, "onCreate() - fbAppId: " + fbAppId);
        			
        		}else {
        			L.d(TAG, "no fb api id.");
        			// useAuth set to true with no fbAppId extra stops onCreate with
        			// IllegalStateException.
        			throw new IllegalStateException();
        		}
        		
    		}
    	} 	
    	
    	// fbToken is read even when useAuth is false, but only the useAuth branch uses it.
    	if(intent.hasExtra("fbToken")){
    		
    		facebookToken = intent.getStringExtra("fbToken");
    		
    		L.d(TAG, "onCreate() - facebookToken received");
    	}
    	
    	/* Start UI Element */
        setContentView(R.layout.fb_main_layout);
        
        mText = (TextView)findViewById(R.id.friend_name);
        gridview = (GridView) findViewById(R.id.gridview);
        backButton = (Button) findViewById(R.id.logoutButton);
    	
        if (useAuth){
            
        	backButton.setVisibility(View.INVISIBLE); // deocamdata ii dam disable
        	
        	// A passed token builds a new Facebook object, makes it the shared instance and saves
        	// it, so neither the login manager's init nor a session restore runs on this path.
        	if (facebookToken != null){
        	
	        	mFacebook = new Facebook();
	    		mFacebook.setAccessToken(facebookToken);
	    		mFacebook.setAccessExpires(0);
	        	
	    		FacebookLoginManager.setFb(mFacebook);
	    		SessionStore.save(mFacebook, getApplicationContext());
	    		
	    		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
	    		
        	}else{
	        	
	        	/* Do FB Stuff */
	    		FacebookLoginManager.init(PERMISSIONS, fbAppId, FacebookFriendsActivity.this, getApplicationContext());
	    		
	    		mFacebook = FacebookLoginManager.getmFb();
	    		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
	    		
	        	SessionStore.restore(mFacebook, getApplicationContext());
	        	
	        	// With no valid restored session, loading waits for onAuthSucceed in
	        	// FacebookFriendsAuthListener, which calls getUserInfo.
	        	if (!mFacebook.isSessionValid()) {
	        		
	        		fbFriendsAuthListener = new FacebookFriendsAuthListener();
	        		SessionEvents.addAuthListener(fbFriendsAuthListener);
	
	        	}
        	}
        	
        } else {
        	
        	backButton.setText("Back");
        	backButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					setResult(RESULT_CANCELED);
					finish(); 
				}
			});
        	
        	// Precondition: without auth, FacebookLoginManager must already hold a Facebook object
        	// set by an earlier screen, since it is used at once below.
        	mFacebook = FacebookLoginManager.getmFb();
        	mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        	
        	SessionStore.restore(mFacebook, getApplicationContext());       	
     	}

        /* Get Facebook Info */
        if (mFacebook.isSessionValid() && NetUtils.isNetworkAvailable(context)){
        	
        	getUserInfo();
        }
        
        try {
			
        	GoogleAnalyticsTracker.getInstance().trackPageView("fb_friends");
			
        }catch (Exception e) {
			
			e.printStackTrace();
		}
    }
    
	
    
	public void getUserInfo() {
    	
		mAsyncRunner.request("me", new UserInfoRequestListener());
    }
    
    public void getFacebookFriendsProfilePictures(){
    	
    	// The dialog can be cancelled, and cancelling it finishes this activity;
    	// FriendsRequestListener and onActivityResult dismiss it.
    	progressDialog = ProgressDialog.show(context, "", 
                "Loading Friends, please wait...", true, true, 
                new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					
					finish();
				}
    	});    
    	
    	mAsyncRunner.request("me/friends", new FriendsRequestListener());
    }
        
    /**
     * Uses the friend fields last set by the item-click thread.
     */
    public void openFriendAlbum(){
    	
        	Intent intent = new Intent(context, FacebookFriendsAlbumsActivity.class);
    		
			intent.putExtra("fbFriendId", currentFriendId);
			intent.putExtra("fbSelectedFriendName", currentFriendName);
			intent.putExtra("fbSelectedFriendImageUrl", currentFriendImgUrl);
			
			startActivityForResult(intent, REQUEST_GET_ALBUM);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	super.onActivityResult(requestCode, resultCode, data);

        // Dismissed again on return from a child screen in case it is still showing.
        try{
        	
				if(progressDialog != null && progressDialog.isShowing()){
					
					progressDialog.dismiss();
				}
    		
    	}catch (Exception e) {
    		
    		e.printStackTrace();
    		
		} 
        
    	if (resultCode == Activity.RESULT_OK){
    		
    		// The albums screen returns an album id, name and image URL, which are forwarded to
    		// start the photos screen.
    		if (requestCode == REQUEST_GET_ALBUM){
    			
    			Bundle extras = data.getExtras();
                String fbFriendAlbumId = extras.getString("fbFriendAlbumId");
                String fbFriendAlbumName = extras.getString("fbFriendAlbumName");
                String fbFriendImgUrl = extras.getString("fbFriendImgUrl");
                
                Intent intent = new Intent(context, FacebookFriendsPhotosActivity.class);
                
                intent.putExtra("fbFriendAlbumId", fbFriendAlbumId);
                intent.putExtra("fbFriendAlbumName", fbFriendAlbumName);
                intent.putExtra("fbFriendImgUrl", fbFriendImgUrl);
                
    			startActivityForResult(intent, REQUEST_GET_ALBUM_PHOTO);    			
    		}
    		
    		// The photos screen returns a path, which is passed back to this activity's caller
    		// with RESULT_OK before finishing.
    		if (requestCode == REQUEST_GET_ALBUM_PHOTO){
    			
    			String path = data.getExtras().getString("path");
    			
    			Intent intent = new Intent();
    			
    			//putting back data in intent for calling activity
                intent.putExtra("path",path);
                
                setResult(Activity.RESULT_OK, intent);
    			finish();
    		}
    	}
    	 
    	// RESULT_FIRST_USER from either child screen closes this screen too.
    	if (resultCode == Activity.RESULT_FIRST_USER){
    		    		
    		finish();
    	}
    	
    	if (resultCode == Activity.RESULT_CANCELED){
    		
    		// Cancelling the photos screen reopens the same friend's albums; cancelling the albums
    		// screen just leaves the grid showing.
    		if(requestCode == REQUEST_GET_ALBUM_PHOTO){
    			openFriendAlbum();
    		}
    	}
    }
 

    
    @Override
    protected void onDestroy() {
    	
        super.onDestroy();
        SessionEvents.removeAll();
    }
    
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
		if(keyCode == KeyEvent.KEYCODE_BACK){
			
			L.d(TAG, "Finishing FacebookFriendsActivity");
			
			// Finishes here and still passes the key on to the default handling.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}


	public class FriendsRequestListener extends BaseRequestListener {
        
    	public void onComplete(final String response) {
        	
    		// Parsing and adapter work run on the UI thread because they touch gridview and mText.
    		runOnUiThread(new Runnable(){
				
				@Override
				public void run() {
		    		
					try {
						
						L.d(TAG, "Response: " + response.toString());
						
						if(progressDialog != null && progressDialog.isShowing()){
							
							try{
								progressDialog.dismiss();
							}catch (Exception e) {
								
								e.printStackTrace();
								
							} 
						}
						
		            	JSONObject json = Util.parseJson(response);
		            	
		            	JSONArray friends = json.getJSONArray("data");
		            	
		            	if (friends.length() != 0){
		            		
		            		// Sized with the friend count; each item holds only an id and a name
		            		// here, and its picture URLs are filled in on click.
		            		adapter = new FacebookImageAdapter(context, FacebookFriendsActivity.this, false, true, friends.length());
		            		
		            		for (int i = 0; i < friends.length(); i++) {
		            			
		            			String friendId = friends.getJSONObject(i).getString("id");
		            			String friendName = friends.getJSONObject(i).getString("name");
		            			
		            			FacebookImage image = new FacebookImage();
		            			image.setImageId(friendId);
		            			image.setImageTitle(friendName);
		            			
		            			adapter.addItem(image);
							}
		            		
		            		gridview.setAdapter(adapter);
		            		
		            		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								
								
								public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
									new Thread() {
									public void run() {
										try {
											
											  	// The picture lookup is a blocking network call, made
											  	// on its own thread when an item is clicked; any failure
											  	// is only logged and the album screen is not opened.
											  	String response = Util.openUrl("https://graph.facebook.com/" + adapter.imagesArray.get(position).getImageId() + "?fields=picture", "GET", null);
								            	
								            	JSONObject json = Util.parseJson(response);
								            	
								            	String friendPicture = json.getString("picture");
								            	
								            	adapter.imagesArray.get(position).setImageUrl(friendPicture);
								            	// The image URL keeps the returned picture address;
								            	// the source is the same address with every "_q"
								            	// replaced by "_n".
								            	adapter.imagesArray.get(position).setImageSource(friendPicture.replace("_q", "_n"));
								            						            	
								    			currentFriendId = adapter.imagesArray.get(position).getImageId();
								    			currentFriendName = adapter.imagesArray.get(position).getImageTitle();
								    			currentFriendImgUrl = adapter.imagesArray.get(position).getImageUrl();
								    			
								            	// openFriendAlbum starts an activity, so it is
								            	// posted back to the UI thread.
								            	runOnUiThread(new Runnable() {
								            		public void run() {
								            			openFriendAlbum();
								            		}
								            	});
										} catch (JSONException e) {
											
											e.printStackTrace();
										} catch (FacebookError e) {
											
											e.printStackTrace();
										} catch (MalformedURLException e) {
											
											e.printStackTrace();
										} catch (IOException e) {
											
											e.printStackTrace();
										}
									}
									}.start();
								}

							});		            		
		            		
		            	}else {
		            		
		            		// An empty friends list shows a message in the name field instead of a
		            		// grid.
		            		mText.setText("No Friends found.");	
		            	}
					} catch (FacebookError e) {
						
						e.printStackTrace();
						
					} catch (Exception e) {
						
						e.printStackTrace();
					}
				}
    		});

        }
    }
  
    public class UserInfoRequestListener extends BaseRequestListener {
    	
    	public void onComplete(final String response) {
    		
            JSONObject json;
			try {
					
				// Runs on the runner's thread; only the TextView update and the friends request
				// are moved to the UI thread.
				json = Util.parseJson(response);
				
	            final String name = json.getString("name");
	            
	            /* 
	             * Inserting the name into the
	             * TextView, using runOnUI Thread
	             */
	            
	            runOnUiThread(new Runnable(){
					@Override
					public void run() {
						
						try {
							
			                mText.setText(name);
			            	
			                if(progressDialog != null && progressDialog.isShowing()){
								
								progressDialog.dismiss();
			                	
			                	progressDialog = null;
							}
			                
							// The friends request starts only after the user's name has loaded, so
							// the two requests never overlap.
							getFacebookFriendsProfilePictures();
							
						} catch (Exception e) {
							
							e.printStackTrace();
						} 
						
					}
				});
			} catch (JSONException e) {
				
				// Bad JSON ends with RESULT_CANCELED and a Facebook error with
				// RESULT_FACEBOOK_ERROR, so the caller can tell the two apart.
				e.printStackTrace();
				setResult(RESULT_CANCELED);
				finish();
			} catch (FacebookError e) {
				
				e.printStackTrace();
				
				setResult(FacebookMainScreenActivity.RESULT_FACEBOOK_ERROR);
				finish();
			}
		}
    }
    
    /*
     * Callback for session changes.
     */
    public class FacebookFriendsAuthListener implements SessionEvents.AuthListener {
    	       
    	/**
    	 * Shows the grid, then loads the user's name and, after it, the friends.
    	 */
    	public void onAuthSucceed() {
        	
    		gridview.setVisibility(View.VISIBLE);
    		getUserInfo();
       }
        
         public void onAuthFail(final String error) {
        	 
             runOnUiThread(new Runnable() {
            	 
                 @Override
                 public void run() {
                     // A failed login only shows the error text; no request is made.
                     mText.setText("Login Failed: " + error);
                 }
             });
         }
    }
}
