/*
 * Logs the user in to Flickr, then either uploads a local image file or shows the user's photos as
 * a WebView grid and returns the chosen photo's large URL. onCreate reads the required extras and
 * runs checkToken on a worker thread. If Flickr rejects the stored token, getNewToken opens
 * FlickrWebAuthentication. onActivityResult then exchanges the returned frob for a token, saves
 * the token and user id in the "flickrPrefs" preferences, and calls checkToken again. Once a token
 * is accepted, upload or getPhotos runs according to "method". failed() reports RESULT_CANCELED,
 * and back presses report RESULT_FIRST_USER.
 */
package com.taldetor.android.flickr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aetrion.flickr.Flickr;
import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.REST;
import com.aetrion.flickr.RequestContext;
import com.aetrion.flickr.auth.Auth;
import com.aetrion.flickr.auth.AuthInterface;
import com.aetrion.flickr.auth.Permission;
import com.aetrion.flickr.photos.Photo;
import com.aetrion.flickr.photos.PhotoList;
import com.aetrion.flickr.photos.PhotosInterface;
import com.aetrion.flickr.photosets.Photoset;
import com.aetrion.flickr.photosets.PhotosetsInterface;
import com.aetrion.flickr.uploader.UploadMetaData;
import com.aetrion.flickr.uploader.Uploader;
import com.taldetor.android.flickr.adapter.FlickrImageAdapter;
import com.taldetor.android.flickr.adapter.ImageActivity;
import com.taldetor.android.util.NetUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FlickrOAuthActivity extends ImageActivity {
	public static final String TAG = "FlickrOAuth - ";
	
	private Context context;
	private static final String PREFERENCES = "flickrPrefs";
	/**
	 * Static, so the client built by the latest getPhotos call is shared by every instance of this
	 * activity.
	 */
	private static Flickr flickr;
	/**
	 * Request code for the web login activity, matched in onActivityResult.
	 */
	private static int FLICKR_ACTIVITY_AUTH = 4884;
	
	
	/**
	 * The frob from getFrob goes into the auth URL; onActivityResult reads the frob back out of
	 * the returned URL rather than using this field.
	 */
	private String frob = null;
	private AuthInterface authInterface = null;
	/**
	 * Set by checkToken or getToken on worker threads. upload and getPhotos install it in the
	 * RequestContext before calling Flickr, and the header reads the user name from it.
	 */
	private Auth validToken = null;
	private String flickrApiKey		= "";
	private String flickrApiSecret	= "";
	private String flickrUploadedImgUrl =""; 
	private String method = "";
	private FlickrImageAdapter adapter = null;
	private String innerHTML = "";
	private ArrayList <FlickrImage> imagesArray = new ArrayList<FlickrImage>();
	/**
	 * Pixels subtracted from the screen width before it is divided among columns: 2.1, or 3.1 on
	 * screens wider than 320px.
	 */
	private double rightLine = 2.1;
	/**
	 * Shared by upload, getPhotos, failed and the JavaScript callback, which shows it again while
	 * the screen closes.
	 */
	ProgressDialog progressDialog = null;
	
	private ImageView mImage;
	private TextView mText;
	
	private WebView webView;       
	/**
	 * Side length of each square grid cell in CSS pixels, computed in onCreate.
	 */
	private double imageSize;
	
	/**
	 * The same instance as context, kept so the inner JavaScript class can call setResult and
	 * finish.
	 */
	private Activity self;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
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
			// Every missing required extra throws IllegalStateException; "fUploadedImgUrl" is
			// required only in "uploadPhoto" mode.
			throw new IllegalStateException();
		}
		// get the FlickrApiSecret from the calling intent
		if (intent.hasExtra("fApiSecret")) {
			flickrApiSecret = intent.getStringExtra("fApiSecret");
			Log.i(TAG, "onCreate() - flickrApiSecret received");
		} else {
			throw new IllegalStateException();
		}
		if (intent.hasExtra("method")) {
			method = intent.getStringExtra("method");
			Log.i(TAG, "onCreate() - method: "+ method);
		} else {
			throw new IllegalStateException();
		}
		if ("uploadPhoto".equals(method)){
			if (intent.hasExtra("fUploadedImgUrl")) {
				flickrUploadedImgUrl = intent.getStringExtra("fUploadedImgUrl");
				Log.i(TAG, "onCreate() - flickrUploadedImgUrl: " + flickrUploadedImgUrl);
			} else {
				throw new IllegalStateException();
			}
		}
		
		setContentView(R.layout.flickr_main_layout);
		context = this;
		self = this;

		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		
		
		// Screens wider than 500px get one column per 120px, others get 3. For example, 720px
		// gives 6 columns and rightLine 3.1, so imageSize is (720 - 3.1) / 6 ≈ 119.48. A 320px
		// screen keeps 2.1 and gets (320 - 2.1) / 3 = 105.97.
		int imgCountInLine = screenWidth > 500 ? screenWidth/120 : 3;
		int imgCount = (120/imgCountInLine)*imgCountInLine;
		
		if (screenWidth > 320){
			rightLine = 3.1;
		}
		
		imageSize = (screenWidth - rightLine)/imgCountInLine;
		
		webView = (WebView)findViewById(R.id.flickr_user_photos_webView);				
		webView.getSettings().setJavaScriptEnabled(true);			
		// Exposes JavascriptInterface to page scripts as "obj"; each grid cell's onclick calls
		// obj.myAction with its index.
		webView.addJavascriptInterface(new JavascriptInterface(), "obj");
		webView.setClickable(true);
		webView.setInitialScale(100);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		
		mText = (TextView) findViewById(R.id.friend_name);
		mImage = (ImageView) findViewById(R.id.friend_image);
		
		// The token check goes to the network, so it runs on a worker thread.
		new Thread(){
			@Override
			public void run() {
				checkToken();
			}
		}.start();
	}

	private void checkToken(){
		try {
			SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
			// With no stored token, "-1" is sent; a FlickrException from checkToken leads to
			// getNewToken and the web login.
			String token = settings.getString("token", "-1");
			System.out.println("checkToken :::::: SharedPreferences");
			
			authInterface = new AuthInterface(flickrApiKey, flickrApiSecret, new REST());
			// This network call, and the login's in getNewToken, run on a worker thread; the upload
			// or listing then starts on the UI thread.
			validToken = authInterface.checkToken(token);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Any method string other than the two handled here does nothing, and the
					// screen stays open.
					if (method.equals("uploadPhoto")){
						upload();
					} else if (method.equals("getPhotos")){
						getPhotos();
					}
				}
			});
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (FlickrException e) {
			getNewToken();
		}
	}
	
	private void getNewToken(){
	  try {
		Log.d(TAG, "Retrieving new token");
		frob = authInterface.getFrob();
		// WRITE permission is requested because the same login serves both upload and listing.
		URL authURL = authInterface.buildAuthenticationUrl(Permission.WRITE, frob);
		Log.d(TAG, "Auth URL = " + authURL.toString());
		final Intent i = new Intent(this, FlickrWebAuthentication.class);
		i.putExtra("query", authURL.toString());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// startActivityForResult is posted to the UI thread because this method is reached
				// from checkToken's worker thread.
				startActivityForResult(i, FLICKR_ACTIVITY_AUTH);
			}
		});
		
	  } catch (Exception e) {
		// If getting the frob or building the URL fails, the error is only logged, and the screen
		// stays without a dialog or result.
		e.printStackTrace();
	  }
	}
	
	private void upload(){
		// The dialog is cancelable; cancelling reports RESULT_OK and finishes the activity while
		// the upload thread keeps running.
		progressDialog = ProgressDialog.show(	                   
				context, "", "Uploading, please wait...", true,
			    true, new DialogInterface.OnCancelListener() 
	            {                       
	                public void onCancel(DialogInterface dialog) {                      
	                	setResult(RESULT_OK);
	                	finish();
	                }                   
	            }
			    
		);
		
		new Thread(){
			@Override
			public void run() {
				try {
					RequestContext.getRequestContext().setAuth(validToken);
					
					Uploader uploader = new Uploader(flickrApiKey, flickrApiSecret);
					
					UploadMetaData data = new UploadMetaData();
					data.setTitle("PicsIn.com");
					
					// The streams are closed only on success; if an exception is thrown they stay
					// open.
					FileInputStream is = new FileInputStream(new File(flickrUploadedImgUrl));
					BufferedInputStream in = new BufferedInputStream(is);
					
					// Blocks on the network until Flickr returns the new photo id, which is only
					// logged.
					String photoId = uploader.upload(in, data);
					Log.d(TAG, "Finished uploading : photoId = " + photoId);
					
					in.close();
					is.close();
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// If the user already cancelled, the activity is finishing or the
							// dialog is gone, so the dialog is not dismissed again.
							if (progressDialog != null && progressDialog.isShowing() && !isFinishing()){
								progressDialog.dismiss();
							}
							setResult(RESULT_OK);
		                	finish();
						}
					});
					
					
					
				} catch (FileNotFoundException e) {
					// Each failure path hands over to failed(), which dismisses the dialog and
					// reports RESULT_CANCELED.
					e.printStackTrace();
					failed();
				} catch (SAXException e) {
					e.printStackTrace();
					failed();
				} catch (IOException e) {
					e.printStackTrace();
					failed();
				} catch (FlickrException e) {
					e.printStackTrace();
					failed();
				}
			}
		}.start();
		
	}
	
	private void getPhotos(){
		// Cancelling this dialog reports RESULT_FIRST_USER, like a back press, and finishes while
		// the loading thread continues.
		progressDialog = ProgressDialog.show(	                   
				context, "", "Loading Photos, please wait...", true,
			    true, new DialogInterface.OnCancelListener() 
	            {                       
	                public void onCancel(DialogInterface dialog) {                      
	                	setResult(RESULT_FIRST_USER);
	                	finish();
	                }                   
	            }
			    
		);
		
		new Thread(){
			@Override
			public void run() {
				try {
					RequestContext.getRequestContext().setAuth(validToken);
					
					flickr = new Flickr(flickrApiKey, flickrApiSecret, new REST());
			        PhotosetsInterface photoSetInterface = flickr.getPhotosetsInterface();
			        PhotosInterface photosInterface = flickr.getPhotosInterface(); 
			        
			        Map <String, Collection> allPhotos = new HashMap <String, Collection>();
					int photosCount = 0;
			        
					SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
					// The user id saved alongside the token in onActivityResult.
					String nsid = settings.getString("nsid", "-1");
					//----------  get All Photosets  ---------------
			        Collection <Photoset> col = photoSetInterface.getList(nsid).getPhotosets();
			        
			        Iterator <Photoset> collIter = col.iterator();
			        
			        while (collIter.hasNext())  {
			        	Photoset set = collIter.next();
			        	// Asks for page 1 only, with up to 500 photos per set, so a larger set
			        	// contributes at most 500 images while photosCount still adds the set's
			        	// full count.
			        	PhotoList photos = photoSetInterface.getPhotos(set.getId(), 500, 1);
			        	    	
			        	// Sets are keyed by title, so two sets with the same title keep only the
			        	// photo list stored last.
			        	allPhotos.put(set.getTitle(), photos);
			        	photosCount += set.getPhotoCount();
			        }
			        
			        //----------  get All photos that are not in set  ----------------
			        int notInSetPage = 1;
			        Collection <Photo> notInASet = new ArrayList <Photo>();
		        	// Pages of 50 are fetched until one comes back short. For example, 120
		        	// unassigned photos take pages 1 to 3 (50, 50, 20). An exact multiple such as
		        	// 100 needs a third, empty page before the loop stops.
		        	while (true){
		        		Collection <Photo> nis = photosInterface.getNotInSet(50, notInSetPage);
			        	notInASet.addAll(nis);
			        	if (nis.size() < 50) {
			        		break;
				        }
			        	
			        	notInSetPage++;
		        	}
		        	allPhotos.put("NotInASet", notInASet);
		        	photosCount += notInASet.size();
			        //----------  end of get not in set  ----------------
			        
			        Iterator <String> allIter = allPhotos.keySet().iterator();
			        System.out.println("finnaly all photos count = " + photosCount);
			        
			        // The adapter receives photosCount, which is built from the sets' reported
			        // counts plus the unassigned photos.
			        adapter = new FlickrImageAdapter(context, FlickrOAuthActivity.this, photosCount);
			        
			        // HashMap iteration order is unspecified, so sets appear in the grid in no
			        // particular order.
			        while (allIter.hasNext()){
			        	String setTitle = allIter.next();
			        	Iterator <Photo> setIterator = allPhotos.get(setTitle).iterator();
			        	
			        	while (setIterator.hasNext()){
			        		Photo p = setIterator.next();
				        	FlickrImage fImage = new FlickrImage();
				        	
				        	fImage.setId(p.getId());
				        	fImage.setTitle(p.getTitle());
				        	fImage.setLargeUrl(p.getLargeUrl());
				        	fImage.setSmallUrl(p.getSmallUrl());
				        	fImage.setThumbUrl(p.getThumbnailUrl());
				        	
							imagesArray.add(fImage);
			        	}
			        }
			        
			        // The first image's small URL is downloaded here, off the UI thread, to use as the
			        // header avatar.
			        final Drawable d = imagesArray.size() > 0 ? NetUtils.downloadImage(imagesArray.get(0).getSmallUrl(), false, null, null) : null;
			        runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (progressDialog != null && progressDialog.isShowing() && !isFinishing()){
								try {
									progressDialog.dismiss();
								} catch (Exception e){
									e.printStackTrace();
								}
							}
							
							if (imagesArray.size() > 0){
								// Falls back to the username when the real name is empty.
								String userName = validToken.getUser().getRealName();
								if (userName.equals("")){
									userName = validToken.getUser().getUsername();
								}
								mText.setText(userName);
								mImage.setVisibility(View.VISIBLE);
								
							    mImage.setImageDrawable(d);
								addImagesToWebView();
							} else {
								// No result is set here; the screen stays open with this message
								// until the user backs out.
								mText.setText("Your Photosets is empty.");
							}
						}
					});
					
				} catch (FlickrException e1) {
					e1.printStackTrace();
					failed();
				} catch (SAXException e) {
					e.printStackTrace();
					failed();
				} catch (IOException e) {
					e.printStackTrace();
					failed();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					failed();
				}
			}
		}.start();
	}

	/**
	 * Ends the screen after a failed upload or listing: dismisses the dialog and reports
	 * RESULT_CANCELED, as a failed login does.
	 */
	private void failed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful login that returns data continues; RESULT_OK with another request
		// code, or with null data, is ignored.
		if (resultCode == RESULT_OK && requestCode == FLICKR_ACTIVITY_AUTH && data != null) {
			// The token request goes to the network, so it runs on a worker thread.
			new Thread(){
				@Override
				public void run() {
					try {
						if (data.getExtras() != null) {
							String url = data.getExtras().getString("url");
							// The frob is everything after the first '=' in the returned URL; a
							// URL ending in "?frob=123-abc" yields "123-abc".
							String authFrob = url.substring(url.indexOf("=") + 1, url.length());
							System.out.println("authFrob -------- " + authFrob);
					
							validToken = authInterface.getToken(authFrob);
							System.out.println("onActivityResult : permission is : " + validToken.getPermission());
					
							SharedPreferences.Editor e = getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit();
							e.putString("token", validToken.getToken());
							e.putString("nsid", validToken.getUser().getId());
							// commit writes synchronously, so the checkToken below reads the new
							// token back from the same preferences.
							e.commit();
							// Runs on this worker thread as checkToken's network call requires; it
							// validates the fresh token, then dispatches to upload or getPhotos.
							checkToken();
						}
					} catch (Exception e) {
						e.printStackTrace();
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			}.start();
		}if (resultCode == RESULT_CANCELED)  {
			// A cancelled login returns RESULT_FIRST_USER, the same code as a back press.
			setResult(RESULT_FIRST_USER);
			finish();
		}
	}
	
	/**
	 * Builds one page with a floating square div per image, its thumbnail as a centered
	 * background, and loads it into the WebView. With an imageSize of 105.97, each cell is
	 * 105.97px square with 1px white right and bottom borders.
	 */
	private void addImagesToWebView(){
		innerHTML = "<html><head></head><body style = \"padding:0px\" marginwidth=\"0\" marginheight=\"0\" leftmargin=\"1\" topmargin=\"0\">";
		int picturesCount = imagesArray.size();
		
		for(int i = 0; i < picturesCount; i++ ) 
		{
			try 
			{
				// Each thumbnail URL passes through encodeCssUrl before being placed inside
				// url('...') in the style attribute.
				innerHTML += "<div style=\"width:" + imageSize + "px;height:"+ imageSize + "px;float:left;background-color: #dce0eb;background-repeat:no-repeat;background-position:center center;border-right:solid 1px #fff;border-bottom:solid 1px #fff;background-image:url('" + encodeCssUrl(imagesArray.get(i).getThumbUrl()) + "');\" onclick=\"obj.myAction("+i+")\"></div>";        				
			} 
			catch (IndexOutOfBoundsException e) 
			{
				break;
			}
		}
		
		innerHTML += "</body></html>";
		System.out.println(innerHTML);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clearing the view and loading about:blank first drops the previous page before
				// the new markup loads.
				webView.clearView();
				webView.removeAllViews();     				
				webView.loadUrl("about:blank"); 
				webView.loadDataWithBaseURL(null, innerHTML, "text/html", "utf-8", null);
			}
		});
	}
	
	/**
	 * Percent-encodes characters that could end the quoted url() (quotes, backslash, parentheses,
	 * angle brackets), plus space and control characters, then HTML-escapes the result for use in
	 * an attribute. For example, "a b(1).jpg" becomes "a%20b%281%29.jpg". A null url becomes the
	 * text "null".
	 */
	private static String encodeCssUrl(String url) {
		String value = String.valueOf(url);
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\'' || c == '"' || c == '\\' || c == '(' || c == ')' || c == '<' || c == '>' || c <= ' ') {
				sb.append(String.format("%%%02X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return TextUtils.htmlEncode(sb.toString());
	}
	
	/**
	 * Methods with the annotation are callable from page JavaScript as obj.*. These calls arrive
	 * on a WebView background thread, so the dialog is shown through runOnUiThread.
	 */
	class JavascriptInterface
	{
	    @android.webkit.JavascriptInterface
	    public void myAction(int i) 
	    {
	    	Intent intent = new Intent();
			// i comes from the generated onclick, so it indexes imagesArray as it stood when the
			// page was built.
			intent.putExtra("path", imagesArray.get(i).getLargeUrl());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing())
						progressDialog.show();
				}
			});
			// The chosen photo's large URL goes back as "path", which FlickrFirstScreenActivity
			// forwards to its own caller.
			self.setResult(RESULT_OK, intent);
			self.finish();
	    }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "Finishing FlickrOAuth");
			// FlickrFirstScreenActivity does not act on RESULT_FIRST_USER, so after a back press
			// here it stays open.
			setResult(RESULT_FIRST_USER);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}
}
