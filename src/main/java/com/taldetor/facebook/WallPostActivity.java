/*
 * Lets the user write a message and post a picture to their Facebook feed, after uploading the
 * picture to a server first. onCreate requires the "fbAppId", "path" and "appName" extras and
 * accepts an optional "fbToken", shows a square thumbnail of the image, and calls initFB. initFB
 * either builds a session from the token and checks it with a "me" request, or sets one up through
 * FacebookLoginManager. The post button shows a progress dialog and runs postToWall on a new
 * thread; that method uploads the file and then posts the returned image URL with the message to
 * "me/feed". WallPostRequestListener, the failure runnable and the auth listener each set a result
 * code for the caller and finish.
 */
package com.taldetor.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.L;
import com.taldetor.android.util.DialogUtils;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.PhotoUtils;
import com.taldetor.android.util.Utils;
import com.taldetor.android.picasa.upload.CommonPhraseListActivity;
import com.taldetor.android.picasa.upload.DateAndTimeListActivity;
import com.taldetor.android.picasa.upload.LocationListActivity;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WallPostActivity extends Activity {
    
	private static final String TAG = "WallPostActivity - ";
    
    Context context;
    private EditText mPostMessage = null;
    private ImageView mPostedPicture;
    private Button mPostToWallButton;
    /**
     * Passed to FacebookLoginManager.init, which only happens when no token was supplied.
     */
    private static final String[] PERMISSIONS = new String[] {"offline_access", "publish_stream"};
    /**
     * Dialog id shared by showDialog and onCreateDialog.
     */
    private static final int DIALOG_STANDART_TEXT = 16;
    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;
    /**
     * Kept in step with the text field by the TextWatcher, so the posting thread reads this string
     * instead of touching the view.
     */
    private String postMessage = "";
    private String uploadedImagePath = "";
    private String facebookAppId = "";
    private String appName = "";
    /**
     * Null means no "fbToken" extra was given, which selects the login branch in initFB.
     */
    private String facebookToken = null;
    
    private WallPostAuthListener 		wallAuthListener = null;
    /**
     * Shared by the button handler, the failure runnable in postToWall and
     * WallPostRequestListener, each of which may dismiss it.
     */
    ProgressDialog dialog = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context = this;
        Intent intent = getIntent();
        // Each of the three required extras throws IllegalStateException from onCreate when it is
        // missing.
        if (intent.hasExtra("fbAppId")) {
        	facebookAppId = intent.getStringExtra("fbAppId");
        	L.d(TAG, "onCreate() - facebookAppId: " + facebookAppId);
        }
        else
        	throw new IllegalStateException();
        if (intent.hasExtra("path")) {
        	uploadedImagePath = intent.getStringExtra("path");
        	L.d(TAG, "onCreate() - UploadedImagePath: " + uploadedImagePath);
        }
        else
        	throw new IllegalStateException();
        if (intent.hasExtra("appName")) {
        	appName = intent.getStringExtra("appName");
        	L.d(TAG, "onCreate() - appShortName: " + appName);
        }
        else
        	throw new IllegalStateException();
        if(intent.hasExtra("fbToken")) {
        	facebookToken = intent.getStringExtra("fbToken");
        	L.d(TAG, "onCreate() - facebookToken received");        	
        }
        
        setContentView(R.layout.fb_wall_post_layout);
        
        // post message
        mPostMessage = (EditText) findViewById(R.id.fb_wall_post_message);
        mPostedPicture = (ImageView) findViewById(R.id.posted_pic);
        mPostToWallButton = (Button) findViewById(R.id.wall_post_button);
        mPostToWallButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Cancelling this dialog reports RESULT_OK and finishes, while the upload thread
            	// already started keeps running.
            	dialog = ProgressDialog.show(WallPostActivity.this, "", 
                        "Loading...", true, true, new DialogInterface.OnCancelListener(){
        			@Override
        			public void onCancel(DialogInterface dialog) {
        				Intent intent = new Intent();
        				setResult(RESULT_OK, intent);
        				finish();
        				L.d("facebook wall post canceled.");
        			}

        		});
        		// postToWall does blocking network IO, so it runs on a new thread, and each click
        		// starts another one.
        		new Thread() {
        			public void run() {
        				postToWall();
        			}
        		}.start();
            }
        });
        
        mPostMessage.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				
			    postMessage = mPostMessage.getText().toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
		});
        
        // Opens DIALOG_STANDART_TEXT, whose items start pickers that append text to the message.
        Button addStandartTextButton = (Button)findViewById(R.id.add_fb_standart_text_button);
        addStandartTextButton.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 showDialog(DIALOG_STANDART_TEXT);
			 }
       });
        setUpPostedPicture();
        initFB();
        // Init google analytics
 		try {
 			GoogleAnalyticsTracker.getInstance().trackPageView("fb_post");
 		} catch (Exception e) {
 			e.printStackTrace();
 		}
    }
    
    private void setUpPostedPicture() {
    	 Bitmap bmp = BitmapFactory.decodeFile(uploadedImagePath);
         // If the file cannot be decoded, only a toast is shown and posting stays available.
         if (bmp == null) {
             Utils.showToastLong(WallPostActivity.this, "Something was wrong, please try again.");
         }
         else {
             // Keeps the centred square, 2 pixels smaller than the shorter side. For an 800x600
             // image, quad is 598 and the draw offsets are 299-400 = -101 and 299-300 = -1, so the
             // middle 598x598 area is copied before it is scaled to 120x120.
             int quad = Math.min(bmp.getWidth(), bmp.getHeight()) - 2;
             Bitmap squareBitmap = Bitmap.createBitmap(quad, quad, Bitmap.Config.ARGB_8888);
             Canvas canvas = new Canvas(squareBitmap);
             canvas.drawBitmap(bmp, quad / 2 - bmp.getWidth() / 2, quad / 2 - bmp.getHeight() / 2, null);
             // The source bitmap is freed as soon as the square copy holds the pixels, and the
             // square copy is freed in turn once it has been scaled.
             bmp.recycle();
             Bitmap round = PhotoUtils.scale(squareBitmap, 120, 120);
             squareBitmap.recycle();
             BitmapDrawable bDrawable = new BitmapDrawable(round);
             mPostedPicture.setBackgroundDrawable(bDrawable);
         }
    }
        
    public void initFB() {
		// With a token, a new session is built from it, shared through FacebookLoginManager and
		// saved. The "me" request only serves to check the token, and UserInfoRequestListener acts
		// only on an error reply.
		if (facebookToken != null) {
			mFacebook = new Facebook();
			mFacebook.setAccessToken(facebookToken);
			mFacebook.setAccessExpires(0);
			FacebookLoginManager.setFb(mFacebook);
			SessionStore.save(mFacebook, this);
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);

			mAsyncRunner.request("me", new UserInfoRequestListener());
		} else {
			FacebookLoginManager.init(PERMISSIONS, facebookAppId, this, getApplicationContext());
			mFacebook = FacebookLoginManager.getmFb();
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);

			SessionStore.restore(mFacebook, getApplicationContext());

			// The auth listener is registered only when the restored session is not valid;
			// onDestroy clears the listeners again.
			if (!mFacebook.isSessionValid()) {
				wallAuthListener = new WallPostAuthListener();
				SessionEvents.addAuthListener(wallAuthListener);
			}
		}
	}
    
    public class WallPostAuthListener implements SessionEvents.AuthListener {

        /**
         * A successful login needs no action; the screen stays open for the user to post.
         */
        public void onAuthSucceed() {
        }

        public void onAuthFail(final String error) {
        	runOnUiThread(new Runnable() {

        		public void run() {
        			// Only this exact error text counts as a user cancel and returns
        			// RESULT_FIRST_USER, the same code the back key gives; any other error is only
        			// logged.
        			if ("Login Canceled.".equals(error)) {
        				Intent intent = new Intent();
        				setResult(RESULT_FIRST_USER, intent);
        				finish();
        			} else {
        				L.d(TAG, ""+error);
        			}
        		}
        	});
        }        
    }
    
    /**
     * postToWall uses this through an anonymous subclass that also routes Facebook errors to the
     * failure runnable.
     */
    public class WallPostRequestListener extends BaseRequestListener {
        public void onComplete(final String response) {
        	runOnUiThread(new Runnable() {
        		public void run() {
        			try {
        				if (dialog != null && dialog.isShowing()){
        					try {
        						dialog.dismiss();
        					} catch (Exception e2){
        						e2.printStackTrace();
        					}
        				}
        				// If the activity is already finishing, for example after the dialog was
        				// cancelled, the response is ignored.
        				if (!isFinishing()) {
        					JSONObject jsonObj = new JSONObject(response);
        					if (jsonObj.has("error")) {
        						String errorMessage = jsonObj.getJSONObject("error").getString("message");
        						System.out.println("errorMessage = " + errorMessage); 
        						
        						// "limit reached" returns RESULT_CANCELED with the message in
        						// "errorMessage". The token check below still runs. An error that
        						// matches neither check is only printed, and the screen stays open
        						// with the dialog gone.
        						if(errorMessage.contains("limit reached")) {
        							Intent intent = new Intent();
        							intent.putExtra("errorMessage", errorMessage);
        							setResult(RESULT_CANCELED, intent);
        							finish();
        						}
        						// An invalid token clears the listeners, the shared Facebook
        						// object and the stored session, then returns
        						// RESULT_FACEBOOK_ACCESS_TOKEN_INVALID so the caller can sign in
        						// again.
        						if (errorMessage.contains("validating access token") || errorMessage.contains("Invalid access token")) {
					            	SessionEvents.removeAll();
					            	FacebookLoginManager.setFb(null);
									SessionStore.clear(getApplicationContext());
									Intent intent = new Intent();
			        				setResult(FacebookMainScreenActivity.RESULT_FACEBOOK_ACCESS_TOKEN_INVALID, intent);
			        				finish();
			            		}
        					} else {
        						// A successful reply must carry "id"; without it, JSONException is
        						// caught and printed and the screen stays open.
        						JSONObject json = Util.parseJson(response);
        						final String postId = json.getString("id");
        						L.d(TAG, "wall post is success : postId = " + postId);
        						Intent intent = new Intent();
        						setResult(RESULT_OK, intent);
        						finish();
        					}
        				}
        			} catch (JSONException e) {
        				e.printStackTrace();
        			} catch (FacebookError e) {
        				e.printStackTrace();
        			}
        		}
        	});
        }
    }
    
    /**
     * Runs on the request thread and reacts only to access-token errors; a normal user reply is
     * ignored.
     */
    public class UserInfoRequestListener extends BaseRequestListener {
        public void onComplete(final String response) {
       	 try {
       		 JSONObject jsonObj = new JSONObject(response);
       		 if (jsonObj.has("error")) {
	     			String errorMessage = jsonObj.getJSONObject("error").getString("message");
	     			System.out.println("FacebookMainScreenActivity : UserInfoRequestListener - errorMessage = " + errorMessage);
	     			if (errorMessage.contains("validating access token") || errorMessage.contains("Invalid access token")) {
	     				System.out.println("UserInfoRequestListener : invalid access token.");
		            	SessionEvents.removeAll();
		            	FacebookLoginManager.setFb(null);
						SessionStore.clear(getApplicationContext());
						Intent intent = new Intent();
        				setResult(FacebookMainScreenActivity.RESULT_FACEBOOK_ACCESS_TOKEN_INVALID, intent);
        				finish();
		            }
       		 }
       	 } catch (JSONException e) {
       		 e.printStackTrace();
       	 } catch (Exception e) {
       		 e.printStackTrace();
       	 }
        }
    }

    /**
     * Runs on the worker thread started by the post button, so every UI change goes through
     * runOnUiThread.
     */
    public void postToWall() {
    	final String baseUrl = "https://picturehub.example/android/fbWallPost/";
    	final String requestAction = "=1" + "&appName=" + appName;
    	// A failed upload or post dismisses the dialog and cancels the screen.
    	final Runnable failed = new Runnable() {
			@Override
			public void run() {
				DialogUtils.dismissDialog(WallPostActivity.this, dialog);
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		};
    	try{
    		FileInputStream fis = new FileInputStream(uploadedImagePath);
			String imgUploadResponse = NetUtils.doUpload(fis
					, baseUrl + "uploadImage.php", requestAction, ".jpg");
			Log.i(TAG, "upload response ::: " + imgUploadResponse);
			// A null response, an upload with a status other than "ok", or an IO or JSON error
			// cancels the screen.
			if (imgUploadResponse != null) {
				JSONObject json_obj = new JSONObject(imgUploadResponse);
				
				// A reply without "status" throws JSONException, which also leads to the failure
				// path.
				final boolean result = json_obj.getString("status").equals("ok");
				if (result) {
					// The picture URL is baseUrl followed by "uploaded/", appName, "/" and the
					// server's "imageUrl"; for appName "X" and imageUrl "a.jpg" the path ends in
					// "uploaded/X/a.jpg".
					String imageURL = baseUrl + "uploaded/" + appName + "/" + json_obj.getString("imageUrl");
					System.out.println("image url : " + imageURL);
					Bundle params = new Bundle();
		            params.putString("picture", imageURL);
		            params.putString("message", postMessage);
		            // The post is asynchronous: success and error replies reach onComplete, and a
		            // FacebookError runs the failure runnable.
		            mAsyncRunner.request("me/feed", params, "POST", new WallPostRequestListener() {
		            	public void onFacebookError(FacebookError e) {
		            		runOnUiThread(failed);
		            	}
		            });
				} else {
					runOnUiThread(failed);
				}
			} else {
				runOnUiThread(failed);
            }
    	} catch (IOException e1) {
			e1.printStackTrace();
			runOnUiThread(failed);
		} catch (JSONException e) {
			e.printStackTrace();
			runOnUiThread(failed);
		}
	}
    
    /**
     * List items 0, 1 and 2 start pickers with request codes 3, 2 and 1. Item 2 exists only when
     * getTextString includes the location entry.
     */
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch(id) {
    	case DIALOG_STANDART_TEXT:
    		dialog = new AlertDialog.Builder(WallPostActivity.this)
                   .setItems(getTextString(), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int whichItem) {
                           switch(whichItem) {
                           case 0:
                        	   Intent textIntent = new Intent(WallPostActivity.this, CommonPhraseListActivity.class);
                               startActivityForResult(textIntent, 3);
                        	   break;
                           case 1:
                        	   Intent dateAndTimeIntent = new Intent(WallPostActivity.this, DateAndTimeListActivity.class);
                               startActivityForResult(dateAndTimeIntent, 2);
                        	   break;
                           case 2:
                        	   Intent locationIntent = new Intent(WallPostActivity.this, LocationListActivity.class);
                               startActivityForResult(locationIntent, 1);
                        	   break;
                           }   
                           // The list dialog is closed after any choice, including an index that
                           // starts no picker.
                           dialog.cancel();
                       }
                   })
                   .create();
    		break;
    	default:
    		dialog = super.onCreateDialog(id);
    	}
    	return dialog;
    }
    
    private String[] getTextString() {
    	String[] texts = null;
		String permission = "android.permission.ACCESS_FINE_LOCATION";
		// Checks whether this app holds the fine location permission, which decides if the
		// location picker is offered.
		int res = getPackageManager().checkPermission(permission, getPackageName());
		if (res == PackageManager.PERMISSION_GRANTED) {
    		texts = new String[] { "Common Phrase", "Date and Time", "Location Based"};
    	} else { 
    		texts = new String[] { "Common Phrase", "Date and Time"};
    	}
		return texts;
	}
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful return from any of the three pickers appends its "text" extra, and the
		// TextWatcher then updates postMessage.
		if (resultCode == RESULT_OK && (requestCode == 1 ||
				requestCode == 3 ||
				requestCode == 2)) {
			String text = data.getExtras().getString("text");
			mPostMessage.append(text);
		}
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports RESULT_FIRST_USER, the same code a cancelled login gives, then passes the
		// key to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.w(TAG, "Finishing WallPostActivity");
			Intent intent = new Intent();
			setResult(RESULT_FIRST_USER, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the SessionEvents listeners, so the auth listener registered in initFB does not
		// outlive this activity.
		SessionEvents.removeAll();
	}
   
}
