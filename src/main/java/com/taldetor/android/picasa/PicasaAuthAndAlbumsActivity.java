/*
 * Signs the user in to Picasa with OAuth 1.0 and then, depending on the "method" extra, shows a
 * grid of the user's albums or opens the upload screen. onCreate checks the extras, builds the
 * transport and calls signIn, which either reuses tokens saved in SharedPreferences or fetches a
 * temporary token and opens PicasaWebAuthentication. onActivityResult exchanges the returned
 * callback URL for an access token, saves it and calls authenticated. The transport, credentials
 * and isTemporary are static, so they outlive one instance and are shared by the signing helpers.
 * handleException drops them on 400–403 and re-enters signIn, and results from child screens are
 * mapped onto this activity's own result before it finishes.
 */
package com.taldetor.android.picasa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.api.client.apache.ApacheHttpTransport;
import com.google.api.client.auth.oauth.OAuthCallbackUrl;
import com.google.api.client.auth.oauth.OAuthCredentialsResponse;
import com.google.api.client.auth.oauth.OAuthHmacSigner;
import com.google.api.client.auth.oauth.OAuthParameters;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.googleapis.auth.oauth.GoogleOAuthAuthorizeTemporaryTokenUrl;
import com.google.api.client.googleapis.auth.oauth.GoogleOAuthGetAccessToken;
import com.google.api.client.googleapis.auth.oauth.GoogleOAuthGetTemporaryToken;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.xml.atom.AtomParser;
import com.taldetor.android.L;
import com.taldetor.android.picasa.adapter.ImageActivity;
import com.taldetor.android.picasa.adapter.PicasaAdapter;
import com.taldetor.android.picasa.model.AlbumEntry;
import com.taldetor.android.picasa.model.PicasaItem;
import com.taldetor.android.picasa.model.PicasaUrl;
import com.taldetor.android.picasa.model.UserFeed;
import com.taldetor.android.picasa.model.Util;
import com.taldetor.android.picasa.upload.PicasaUploadPhotoActivity;
import com.taldetor.android.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Authenticates with Picasa through OAuth, then either lists the user's albums
 * ("get") or hands the image over to the upload screen ("post").
 */
public final class PicasaAuthAndAlbumsActivity extends ImageActivity{
	
	private static final String TAG = PicasaAuthAndAlbumsActivity.class.getSimpleName();
	
	private GridView picasaGridView;
	private TextView picasaUser;
	/**
	 * Holds the albums from every feed page; cleared at the start of each refresh and again on
	 * failure.
	 */
	private final List<AlbumEntry> albums = new ArrayList<AlbumEntry>();
	private PicasaAdapter picasaAdapter = null;
	
	/**
	 * Preferences file holding "credentialsToken" and "credentialsTokenSecret"; they are written
	 * in onActivityResult and cleared in signIn and handleException.
	 */
	public static final String PREFS_NAME = "PicasaPref"; 

	/**
	 * Request codes that onActivityResult uses to tell apart the sign-in, album-photos and upload
	 * screens.
	 */
	private static final int ACTIVITY_AUTH = 110;
	private static final int REQUEST_GET_PICASA_ALBUM_PHOTOS = 168;
	private static final int REQUEST_PICASA_UPLOAD_PHOTO = 169;
	/**
	 * Returned by PicasaAlbumPhotosActivity when an album feed has no photo list; 3 does not
	 * collide with RESULT_OK (-1), RESULT_CANCELED (0) or RESULT_FIRST_USER (1).
	 */
	public static final int RESULT_EMPTY_ALBUM = 3;
	public static final int RESULT_PICASA_UPLOAD_CANCELED = 170;

	/**
	 * Set by initGoogleTransport; once credentials exist, every request on it is signed with an
	 * OAuth Authorization header.
	 */
	public static HttpTransport transport;
	/**
	 * Holds the temporary token while isTemporary is true, and the access token after the
	 * exchange; createOAuthSigner reads its token secret.
	 */
	private static OAuthCredentialsResponse credentials;
	/**
	 * True from the temporary-token request until the exchange in onActivityResult; while true,
	 * signIn asks for a fresh temporary token.
	 */
	private static boolean isTemporary;

	private String method = "get"; // by default is get
	private String uploadedImgPath = "";
	
	private String credentialsToken = null;
	private String credentialsTokenSecret = null;
	/**
	 * Counts retries of authorization after 400-403 responses; signIn gives up at five.
	 */
	private int signInRetries = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Intent intent = getIntent();
		// "method" is required, and "post" also requires "uploadedImgPath"; a missing extra throws
		// and the activity fails during creation.
		if (intent.hasExtra("method")) {
			method = intent.getStringExtra("method");
		} else{
			L.d(TAG, " method must be added ('get' or 'post')");
			throw new IllegalStateException();
		}
		if ("post".equals(method)) {
			if (intent.hasExtra("uploadedImgPath")){
				uploadedImgPath = intent.getStringExtra("uploadedImgPath");
			} else {
				L.d(TAG, " You must specify uploaded img path as your mehod is 'post'");
				throw new IllegalStateException();
			}
		}
		
		// The transport must exist before signIn, because stored credentials sign requests on
		// it right away.
		initGoogleTransport();
		
		signInRetries = 0;
		signIn();
			
	}
	
	/** Creates the Google transport with GData headers and the Atom parser
	 * and stores it in the shared PicasaContext.
	 */
	public void initGoogleTransport() {
			
        // Sets the process-wide low-level client to the Apache HTTP client before the Google
        // transport is created on top of it.
        HttpTransport.setLowLevelHttpTransport(ApacheHttpTransport.INSTANCE);
        
        transport = GoogleTransport.create();
        GoogleHeaders headers = (GoogleHeaders) transport.defaultHeaders;
        headers.setApplicationName("Picasa Android");
        // Sends GData protocol version 2 with every request.
        headers.gdataVersion = "2";
    
        //Adds the Atom parser so feed responses are parsed into the model classes.
        AtomParser parser = new AtomParser();
        parser.namespaceDictionary = Util.NAMESPACE_DICTIONARY;
        transport.addParser(parser);
        
        // Published so that PicasaAlbumPhotosActivity can fetch feeds over the same signed
        // transport.
        PicasaContext.getContext().setTransport(transport);
	}
	
	/* Uses the stored OAuth credentials if there are any. Otherwise requests a temporary
	 * token (scope "https://picasaweb.google.com/data/") and opens the authorization page;
	 * gives up after five failed attempts.
	 */
	private void signIn() { 
	    
		try {
			
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

			credentialsToken = settings.getString("credentialsToken", null);
			credentialsTokenSecret = settings.getString("credentialsTokenSecret", null);
			
			// Saved tokens skip the web flow: they are wrapped in a new credentials object,
			// installed as the transport's signer, and the screen goes straight on to
			// authenticated.
			if(credentialsToken != null && credentialsTokenSecret != null){

				System.out.println(TAG + " : signIn : OAuth = true.");
				
				credentials = new OAuthCredentialsResponse();
				credentials.token = credentialsToken;
				credentials.tokenSecret = credentialsTokenSecret;
				
				createOAuthParameters().signRequestsUsingAuthorizationHeader(transport);
				authenticated();
			}else if (isTemporary || credentials == null) {
				// Example: each 400–403 in handleException adds one, so after the fifth failure
				// the count is 5 and the screen finishes with RESULT_CANCELED.
				if (signInRetries >= 5) {
					signInRetries = 0;
					Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent);
					finish();
				}else {
					GoogleOAuthGetTemporaryToken temporaryToken = new GoogleOAuthGetTemporaryToken();
				    temporaryToken.signer = createOAuthSigner();
				    temporaryToken.consumerKey = "anonymous";
				    temporaryToken.scope = "https://picasaweb.google.com/data/";
				    temporaryToken.displayName = "Picasa Android";
				    temporaryToken.callback = "picasa-android:///";
				    // Set before the request so a later signIn knows the held credentials are only
				    // temporary.
				    isTemporary = true;
					credentials = temporaryToken.execute();
					GoogleOAuthAuthorizeTemporaryTokenUrl authorizeUrl = new GoogleOAuthAuthorizeTemporaryTokenUrl();
					authorizeUrl.temporaryToken = credentials.token;

					Intent i = new Intent(PicasaAuthAndAlbumsActivity.this, PicasaWebAuthentication.class);
					i.putExtra("query", authorizeUrl.build().toString());
					// The user approves access in PicasaWebAuthentication; its result comes back
					// under ACTIVITY_AUTH.
					startActivityForResult(i, ACTIVITY_AUTH);
				}	
			} 
			
		} catch (IOException e) {
			
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// putString with null removes the key, so the next signIn finds no saved tokens.
			editor.putString("credentialsToken", null);
			editor.putString("credentialsTokenSecret", null);
			editor.commit();
			if (credentials != null) {
				credentials = null;
			}
			if (isTemporary) {
				isTemporary = false;
			}
			
			// handleException may call signIn again, which bounds this recursion through
			// signInRetries.
			handleException(e);
		}
		
	}

	// HMAC signer with the anonymous consumer secret and the current token secret, if any.
	private static OAuthHmacSigner createOAuthSigner() {
		OAuthHmacSigner result = new OAuthHmacSigner();
	    if (credentials != null) {
	      // The exchange is signed with the temporary token's secret, and later requests with the
	      // access token's secret.
	      result.tokenSharedSecret = credentials.tokenSecret;
	    }
	    result.clientSharedSecret = "anonymous";
	    return result;
	}

	// OAuth parameters used to sign every request of the transport.
	private static OAuthParameters createOAuthParameters() {
	    OAuthParameters authorizer = new OAuthParameters();
	    authorizer.consumerKey = "anonymous";
	    authorizer.signer = createOAuthSigner();
	    // Needs non-null credentials; both callers assign them first.
	    authorizer.token = credentials.token;
	    return authorizer;
	}


	/** Called once authorized: shows the albums for "get" or starts the upload for "post".
	 */
	private void authenticated() {
		
		if ("get".equals(method)) {

			// Only the "get" path inflates the layout, so picasaGridView and picasaUser are looked
			// up only here.
			setContentView(R.layout.picasa_main_layout);
			picasaGridView = (GridView) findViewById(R.id.picasa_gridview);
			picasaUser = (TextView)findViewById(R.id.picasa_user_name);
			
			executeRefreshAlbums();
		} else if ("post".equals(method)) {
			
				//Make sure the shared context holds a transport before uploading.
				if(transport != null && PicasaContext.getContext().getTransport() == null){
					PicasaContext.getContext().setTransport(transport);
				} else if(transport == null){
					initGoogleTransport();
				}
			
				System.out.println(TAG + " authenticated() : transport = " + transport);
			
				executeUploadPhoto();
		}
	}
	
	//Loads the user's albums and shows them in the grid.
	private void executeRefreshAlbums() {

		albums.clear();
		UserFeed lastFeed = null;
		try{

			UserFeed feed = null;
			String nextLink = null;
			PicasaUrl picasaurl = PicasaUrl.relativeToRoot("feed/api/user/default");
			// Follows next links until there are none; albums from every page are added to
			// albums.
			do{
				// Example: an account whose albums span three pages makes three GETs, and lastFeed
				// is the third page, whose author name fills the header.
				feed = UserFeed.executeGet(transport, picasaurl);
				if (feed.albums != null){
					albums.addAll(feed.albums);
				}
				nextLink = feed.getNextLink();
				// On the last page nextLink is null, so the URL is left unchanged and the loop
				// ends.
				picasaurl = nextLink != null ? new PicasaUrl(nextLink) : picasaurl;
			} while(nextLink != null);
			lastFeed = feed;
			
		} catch (IOException e) {
			
			// handleException may run signIn again, and through it another refresh; this call then
			// clears its own results and leaves the grid untouched.
			handleException(e);
			albums.clear();
			lastFeed = null;
		}
		
		if (lastFeed != null) {
			if (!albums.isEmpty()) {
				
				picasaUser.setText(lastFeed.author.name);
				// Detaches the old adapter before a new one is built.
				picasaGridView.setAdapter(null);
				picasaAdapter = new PicasaAdapter(this, this, true ,albums.size());
				for (AlbumEntry album : albums) {
					PicasaItem item = new PicasaItem();
					item.setId(album.albumId);
					item.setTitle(album.title);
					item.setUrl(album.mediaGroup.content.url);
					item.setThumb(album.mediaGroup.thumbnail.url);
					picasaAdapter.addItem(item);
				}
				picasaGridView.setAdapter(picasaAdapter);
				
				picasaGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
			        	// position indexes the adapter's items; the album id and title go to the
			        	// photo screen.
			        	executeAlbumPhotos(picasaAdapter.items.get(position).getId(), picasaAdapter.items.get(position).getTitle());
			        }
					
				});
			} else{
				picasaUser.setText("You have not created albums.");
			}
		} 
	}
	
	private void executeAlbumPhotos(String albumId, String albumTitle) {
		// The photo screen requires albumId and uses albumTitle as its header.
		Intent intent = new Intent(this, PicasaAlbumPhotosActivity.class);
		intent.putExtra("albumId", albumId);
		intent.putExtra("albumTitle", albumTitle);
		startActivityForResult(intent, REQUEST_GET_PICASA_ALBUM_PHOTOS);
	}
	
	private void executeUploadPhoto() {
		Intent intent = new Intent(this, PicasaUploadPhotoActivity.class);
		intent.putExtra("uploadedImgPath", uploadedImgPath);
		startActivityForResult(intent, REQUEST_PICASA_UPLOAD_PHOTO);
	}


	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case ACTIVITY_AUTH:
				switch (resultCode) {
					case RESULT_OK:
						if (data != null) {
							try {
								// The callback URL carries the temporary token and verifier that
								// OAuthCallbackUrl parses out.
								String url = data.getExtras().getString("url");
								OAuthCallbackUrl callbackUrl = new OAuthCallbackUrl(url);
								GoogleOAuthGetAccessToken accessToken = new GoogleOAuthGetAccessToken();
								accessToken.temporaryToken = callbackUrl.token;
								accessToken.verifier = callbackUrl.verifier;
								// The signer is built while credentials still hold the temporary
								// token, whose secret must sign this exchange; they are replaced
								// only when execute returns.
								accessToken.signer = createOAuthSigner();
								accessToken.consumerKey = "anonymous";
								isTemporary = false;
								credentials = accessToken.execute();
								createOAuthParameters().signRequestsUsingAuthorizationHeader(transport);
								
								// Saving the tokens lets signIn skip the web flow on the next
								// launch.
								SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("credentialsToken", credentials.token);
								editor.putString("credentialsTokenSecret", credentials.tokenSecret);

								editor.commit();
								authenticated();
							} catch (Exception e) {
								// Any failure here finishes with RESULT_FIRST_USER; a 400 also
								// drops the credentials, since it means the user denied access.
								if (e instanceof HttpResponseException) {
									if (((HttpResponseException)e).response.statusCode == 400) {
										L.d(TAG,  "user was click on 'Deny access.'");
										credentials = null;
									}
								}
								runOnUiThread(new Runnable() {
									
									public void run() {
										Intent intent = new Intent();
										setResult(RESULT_FIRST_USER, intent);
										finish();
									}
								});
							}
						}
						break;

					// A cancelled sign-in reports RESULT_FIRST_USER, the same code as a denied
					// one.
					case RESULT_CANCELED:{ // canceled authentication
						Intent intent = new Intent();
						setResult(RESULT_FIRST_USER, intent);
						finish();
					}

				}
				break;
			
			case REQUEST_GET_PICASA_ALBUM_PHOTOS:
				
				switch(resultCode){
					case Activity.RESULT_OK:
						if (data != null) {
							// Passes the photo URL chosen on the photo screen up to this
							// activity's caller.
							String path = data.getExtras().getString("path");
							System.out.println("REQUEST_GET_PICASA_ALBUM_PHOTOS : path = " + path);
							Intent intent = new Intent();
							intent.putExtra("path", path);
							setResult(RESULT_OK, intent);
							finish();
						}
						break;
					case RESULT_EMPTY_ALBUM:
						// The album grid stays open after the toast.
						Utils.showToastShort(PicasaAuthAndAlbumsActivity.this, R.string.picasa_empty_album);
						break;
				}
				break;
				
			case REQUEST_PICASA_UPLOAD_PHOTO:
				// RESULT_OK and RESULT_CANCELED are passed through unchanged;
				// RESULT_PICASA_UPLOAD_CANCELED becomes RESULT_FIRST_USER.
				switch(resultCode){
					case Activity.RESULT_OK: {
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
						break;
					}	
					case Activity.RESULT_CANCELED: {
						Intent intent = new Intent();
						setResult(RESULT_CANCELED, intent);
						finish();
						break;
					}
					case RESULT_PICASA_UPLOAD_CANCELED: {
						Intent intent = new Intent();
						setResult(RESULT_FIRST_USER, intent);
						finish();
						break;
					}
				}
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			// Back reports RESULT_FIRST_USER, the same code as a cancelled sign-in.
			setResult(RESULT_FIRST_USER, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//Retries authentication on 400-403 responses and tells the user to create albums on 404.
	private void handleException(Exception e) {
		L.d(TAG," : handleException ()");
		
		e.printStackTrace();
		
		if (e instanceof HttpResponseException) {
			try {
				
				int errorCode = ((HttpResponseException)e).response.statusCode;
				// Reading the body can itself throw; the outer catch only logs that.
				String errorMessage = ((HttpResponseException)e).response.parseAsString();
				System.out.println("handleException() : errorCode = " + errorCode + " errorMessage = " + errorMessage);
				
				// 400-403 responses retry authorization; the rejected credentials are dropped, so
				// signIn requests a new token.
				if(errorCode == 400 || errorCode == 401 || errorCode == 402 || errorCode == 403){
					// The count rises before signIn runs, so the limit check inside signIn sees
					// this failure.
					signInRetries ++;
					credentials = null;
					// The saved tokens are removed too; otherwise signIn would reload them and
					// skip the new token request.
					getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().remove("credentialsToken").remove("credentialsTokenSecret").commit();
					signIn();
				}
				if (errorCode == 404){
					picasaUser.setText("You need to register into https://picasaweb.google.com/ and create albums.");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
