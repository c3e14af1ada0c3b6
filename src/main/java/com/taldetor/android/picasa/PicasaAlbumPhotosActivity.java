/*
 * Shows one Picasa album's photos as a grid of thumbnails in a WebView and returns the tapped
 * photo's URL to the caller. onCreate reads the album id and title, sizes the cells from the
 * screen width, sets up the WebView with a JavaScript bridge, shows a progress dialog and starts a
 * worker thread. That thread fetches the album feed over the transport kept in PicasaContext,
 * fills images and builds the HTML page, routing every view change through runOnUiThread. A cell's
 * onclick passes its index in images to the bridge, which sets the result and finishes.
 */
package com.taldetor.android.picasa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.taldetor.android.L;
import com.taldetor.android.picasa.adapter.ImageActivity;
import com.taldetor.android.picasa.adapter.PicasaAdapter;
import com.taldetor.android.picasa.model.AlbumFeed;
import com.taldetor.android.picasa.model.PhotoEntry;
import com.taldetor.android.picasa.model.PicasaItem;
import com.taldetor.android.picasa.model.PicasaUrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PicasaAlbumPhotosActivity extends ImageActivity{
	
	private static final String TAG = "PicasaAlbumPhotosActivity - ";
	
	private ProgressDialog progressDialog = null;
	private String albumId = "";
	private String albumTitle = "";
	private PicasaAdapter picasaAdapter;
	/**
	 * Filled on the worker thread by getAlbumPhotos; the index in each cell's onclick is a
	 * position in this list.
	 */
	private ArrayList<PicasaItem> images = new ArrayList<PicasaItem>();

	private TextView picasaUser;

	private Activity self;

	private WebView webView;
	private String innerHTML = "";
	/**
	 * Cell edge in CSS pixels, recomputed in onCreate from the screen width minus rightLine.
	 */
	private double imageSize = 60.0;
	private double rightLine = 2.1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must come before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Intent intent = getIntent();
		if (intent.hasExtra("albumId")) {
			albumId = intent.getStringExtra("albumId");
			L.d(TAG, "onCreate() - albumId: " + albumId);
		} else{
			// The album id is required; without it the activity fails during creation.
			throw new IllegalStateException();
		}
		if (intent.hasExtra("albumTitle")) {
			albumTitle = intent.getStringExtra("albumTitle");
			L.d(TAG, "onCreate() - albumTitle: " + albumTitle);
		} else{
			// A missing title is only logged; albumTitle stays empty, so the header later falls
			// back to the feed author's name.
			try{
				throw new IllegalStateException();
			} catch(Exception e){
				L.d(TAG, "album title is empty");
				e.printStackTrace();
			}
		}
		
		setContentView(R.layout.picasa_album_photos_layout);
		
		self = this;
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenWidth = displaymetrics.widthPixels;
		int imagesInLine = 3;
						
		// Example: width 480 keeps 3 cells per line with rightLine 3.1, so imageSize = 476.9 / 3 ≈
		// 158.97; width 720 gives 720 / 120 = 6 per line and 716.9 / 6 ≈ 119.48.
		if (screenWidth > 500) {
			imagesInLine = screenWidth / 120;	
		}
		if (screenWidth > 320) {
			rightLine = 3.1;
		}
		imageSize = (screenWidth - rightLine) / imagesInLine;
		
		webView = (WebView)findViewById(R.id.picasa_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach the bridge as "obj", the name the generated onclick handlers call.
		webView.addJavascriptInterface(new JavascriptInterface(), "obj");
		webView.setClickable(true);
		webView.setInitialScale(100);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
        picasaUser	= (TextView)findViewById(R.id.picasa_user_name);
		
		// The dialog is cancelable; cancelling it finishes the screen without setting a result.
		progressDialog = ProgressDialog.show(PicasaAlbumPhotosActivity.this, "",
				"Loading Photos, please wait...", true, true, new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				L.d(TAG,  " Loading Photos canceled.");
				finish();
			}
		});    
		
		// The feed request blocks, so it runs off the UI thread.
		new Thread(new Runnable() {
			
			public void run() {
				getAlbumPhotos();
			}
		}).start();
		
	}
	
	private void addImagesToView() {
	    innerHTML = "<html><head></head><body style = \"padding:0px\" marginwidth=\"0\" marginheight=\"0\" leftmargin=\"1\" topmargin=\"0\">";
	    int picturesCount = images.size();
	    for(int i = 0; i<picturesCount; i++){
	    	try{
		    	// Each cell is a fixed-size floating div with the thumbnail as a centred
		    	// background, separated from its neighbours by 1px white right and bottom borders.
		    	innerHTML += "<div style=\"width:" + imageSize + "px;height:" + imageSize + "px;float:left;" +
		    					"background-color: #dce0eb;background-repeat:no-repeat;background-position:center center;" +
		    					"border-right:solid 1px #fff;border-bottom:solid 1px #fff;background-image:url('" + toCssUrl(images.get(i).getThumb()) + "');\"" +
		    					" onclick=\"obj.myAction(" + i + ")\"></div>";
		    	
	    	} catch (IndexOutOfBoundsException ex){
	    		break;
	    	}
	    }
	    innerHTML += "</body></html>";
	    
	    // This method runs on the worker thread, and the WebView may only be touched on the UI
	    // thread.
	    runOnUiThread(new Runnable() {
			
			public void run() {
				webView.clearView();
				webView.removeAllViews();
			    webView.loadUrl("about:blank");
			    webView.loadDataWithBaseURL(null, innerHTML, "text/html", "utf-8", null);
			}
		});
	}
	
	// Encodes a URL for use inside url('...') within a double-quoted style attribute.
	private static String toCssUrl(String url) {
		// String.valueOf turns a null URL into the text "null" rather than throwing.
		String value = String.valueOf(url);
		final String hex = "0123456789ABCDEF";
		StringBuilder sb = new StringBuilder(value.length());
		for (int k = 0; k < value.length(); k++) {
			char c = value.charAt(k);
			if (c == '\'' || c == '"' || c == '\\' || c == '(' || c == ')' || c == '<' || c == '>'
					|| c < 0x20 || c == 0x7f) {
				// Example: '(' is 0x28, so "%28" is appended; a single quote, 0x27, becomes "%27".
				// Characters above 0x7f are copied unchanged.
				sb.append('%').append(hex.charAt((c >> 4) & 0xF)).append(hex.charAt(c & 0xF));
			} else if (c == '&') {
				sb.append("&amp;");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public void getAlbumPhotos(){
		
		// The transport comes from PicasaContext, where PicasaAuthAndAlbumsActivity stores it.
		PicasaUrl url = PicasaUrl.relativeToRoot("feed/api/user/default/albumid/" + albumId);
		try {
				
			final AlbumFeed albumFeed = AlbumFeed.executeGet(PicasaContext.getContext().getTransport(), url);
			
			List<PhotoEntry> photos = albumFeed.photos;
			
			// A null photo list returns RESULT_EMPTY_ALBUM, which the album list shows as a toast.
			if(photos != null){
				picasaAdapter = new PicasaAdapter(this, this, false, photos.size());
				for (PhotoEntry photo : photos) {
					PicasaItem item = new PicasaItem();
					item.setId(photo.photoId);
					item.setTitle(photo.title);
					item.setThumb(photo.mediaGroup.thumbnail.url);
					item.setUrl(photo.mediaGroup.content.url );
					images.add(item);
					picasaAdapter.addItem(item);
				}
				
				runOnUiThread(new Runnable() {
					
					public void run() {
						picasaUser.setText(!"".equals(albumTitle) ? albumTitle : albumFeed.author.name);
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
					}
				});
				
			}else{
				runOnUiThread(new Runnable() {
					
					public void run() {
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
						Intent intent = new Intent();
						setResult(PicasaAuthAndAlbumsActivity.RESULT_EMPTY_ALBUM, intent);
						finish();
					}
				});
			}
			// Runs in both branches; with no photos the page has no cells while the screen
			// finishes.
			addImagesToView();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed load ends the screen as cancelled, back to the album list.
			runOnUiThread(new Runnable() {
				
				public void run() {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					finish();
				}
			});
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishing without setResult reports RESULT_CANCELED, which the album list ignores, so
		// the grid stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void drawGridToWebView() {}
	
	class JavascriptInterface {
			
		/**
		 * From API 17 on, only methods with this annotation can be called from page JavaScript.
		 */
		@android.webkit.JavascriptInterface
		public void myAction (int i) {
			
			// Bridge calls arrive on a WebView background thread, so the dialog is shown through
			// the UI thread, and not at all if the screen is already finishing.
			runOnUiThread(new Runnable() {
				
				public void run() {
					if (! PicasaAlbumPhotosActivity.this.isFinishing()){
						progressDialog.show();
					}
				}
			});
			
			Intent intent = new Intent();
			// The photo's content URL is returned as "path", which PicasaAuthAndAlbumsActivity
			// passes on as its own result.
			intent.putExtra("path", images.get(i).getUrl());
			
			self.setResult(RESULT_OK, intent);
			self.finish();
		}
	}
	
}
