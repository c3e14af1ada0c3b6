/*
 * Entry screen for getting a picture from Flickr. It requires the "fApiKey" and "fApiSecret"
 * extras, then offers two buttons. One forwards those credentials to FlickrOAuthActivity in
 * "getPhotos" mode; the other forwards them to the search activity. Each launches only when the
 * network is available. When either child returns RESULT_OK with a "path" extra, that path is
 * passed back to this screen's caller as its own RESULT_OK result. A cancelled child cancels this
 * screen too, and back reports RESULT_FIRST_USER.
 */
package com.taldetor.android.flickr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.ReflectionUtils;

public class FlickrFirstScreenActivity extends Activity implements View.OnClickListener{
	public static final String TAG = FlickrFirstScreenActivity.class.getSimpleName()+" - ";
	/**
	 * Separate request codes identify which child returned, although onActivityResult handles both
	 * the same way.
	 */
	public static final int REQUEST_GET_PICTURE_FROM_FLICKR_SEARCH = 3456;
	public static final int REQUEST_GET_PICTURE_FROM_FLICKR_ALBUMS = 4782;
	private Button albumsButton;
	private Button searchButton;
	private String flickrApiKey		= "";
	private String flickrApiSecret	= "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		
		Intent intent = getIntent();

		// get the FlickrApiKey from the calling intent
		if (intent.hasExtra("fApiKey")) {
			flickrApiKey = intent.getStringExtra("fApiKey");
			Log.i(TAG, "onCreate() - flickrApiKey: " + flickrApiKey);
		} else {
			// A missing credential throws IllegalStateException and ends the launch before any
			// layout is set.
			throw new IllegalStateException();
		}
		// get the FlickrApiSecret from the calling intent
		if (intent.hasExtra("fApiSecret")) {
			flickrApiSecret = intent.getStringExtra("fApiSecret");
			Log.i(TAG, "onCreate() - flickrApiSecret received");
		} else {
			throw new IllegalStateException();
		}
		
		setContentView(R.layout.flickr_first_layout);
		
		albumsButton = (Button)findViewById(R.id.flickr_get_photos);
		// Unless ReflectionUtils reports an API above 4, the albums button is made INVISIBLE,
		// which keeps its space in the layout. It still gets a click listener, but an invisible
		// view receives no touches.
		if (!ReflectionUtils.isApiMoreThan4()){
			albumsButton.setVisibility(View.INVISIBLE);
		}
		
		searchButton = (Button)findViewById(R.id.flickr_search_photos);
		
		albumsButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.flickr_get_photos:
			openFlickAuthActivity();
			break;
		case R.id.flickr_search_photos:
			openFlickrSearchActivity();
			break;
		default:
			break;
		}
	}
	
	private void openFlickAuthActivity(){
		// Without a network, nothing is launched from here and the screen stays as it is.
		if (NetUtils.isNetworkAvailable(this)){
			Intent intentFlickr = new Intent(this, FlickrOAuthActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing FlickrOAuthActivity at the top of the
			// task instead of stacking a new one.
			intentFlickr.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intentFlickr.putExtra("fApiKey", flickrApiKey);
			intentFlickr.putExtra("fApiSecret", flickrApiSecret);
			// "getPhotos" puts the OAuth screen into listing mode; that screen also accepts
			// "uploadPhoto", which additionally requires an image path extra.
			intentFlickr.putExtra("method", "getPhotos");
			startActivityForResult(intentFlickr, REQUEST_GET_PICTURE_FROM_FLICKR_ALBUMS);
		}
	}
	
	private void openFlickrSearchActivity(){
		if (NetUtils.isNetworkAvailable(this)){
			Intent intentSearch = new Intent(this, FlickrSearchImagesActivity.class);
			intentSearch.putExtra("fApiKey", flickrApiKey);
			intentSearch.putExtra("fApiSecret", flickrApiSecret);
			startActivityForResult(intentSearch, REQUEST_GET_PICTURE_FROM_FLICKR_SEARCH);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_GET_PICTURE_FROM_FLICKR_SEARCH:
			case REQUEST_GET_PICTURE_FROM_FLICKR_ALBUMS:
				// A RESULT_OK without extras leaves this screen open; a result is forwarded only
				// when a bundle carrying the path arrives.
				if (data != null && data.getExtras() != null) {
					String path = data.getExtras().getString("path");
					Intent intent = new Intent();
					intent.putExtra("path", path);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			default:
				break;
			}
		}if (resultCode == RESULT_CANCELED)  {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "Finishing FlickrOAuth");
			// RESULT_FIRST_USER marks a deliberate back press, distinct from the RESULT_CANCELED
			// this screen sends when a child was cancelled.
			setResult(RESULT_FIRST_USER);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}
}
