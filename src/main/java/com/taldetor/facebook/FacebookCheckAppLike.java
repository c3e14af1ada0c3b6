/*
 * Checks whether the logged-in Facebook user likes the page whose id was given as facebookAppId,
 * and reports the outcome through the optional FacebookSessionListener. checkFBSession initialises
 * the shared login manager and restores any stored session. If the session is valid it
 * asynchronously requests "me/likes"; otherwise it signals onSessionInvalid.
 * UserLikesRequestListener fills likes with the returned ids, writes "like" as "true" or "false"
 * into the shared response object, then calls onSessionValid. Token errors, malformed JSON and
 * Facebook errors call onSessionInvalid instead, so getResponse holds a fresh answer only once
 * onSessionValid has fired.
 */
package com.taldetor.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.taldetor.android.L;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookCheckAppLike{
	
    /**
     * Both stay null until checkFBSession runs, so getUserLikes must not be called before it.
     */
    public Facebook mFacebook;
    public AsyncFacebookRunner mAsyncRunner;
    public static final String TAG = "FacebookCheckAppLike - ";

    /**
     * Only the user_likes permission is asked for, passed to the login manager in checkFBSession.
     */
    private static final String[] PERMISSIONS = new String[] {"user_likes"};
    
    public Activity context;
    /**
     * Shared result object; each completed answer overwrites its "like" key with "true" or
     * "false".
     */
    public JSONObject response = new JSONObject();
    
    /**
     * Used twice: as the app id handed to the login manager, and as the id searched for among the
     * user's likes.
     */
    public String facebookAppId = "";
    
    /**
     * The liked ids of the latest answer; each answer replaces those of the one before.
     */
    public ArrayList<String> likes = new ArrayList<String>();
    /**
     * Optional; every callback site checks it for null, so with no listener the outcome is visible
     * only through getResponse.
     */
    FacebookSessionListener facebookSessionListener; 
    

	/* Public Constructor */
	public FacebookCheckAppLike(Activity ctx, String fbAppId){
		
		context = ctx;
		facebookAppId = fbAppId;		
	}
	
	
	/* Public methods */	
	public void checkFBSession() {
		
		/* Log in Facebook */
		FacebookLoginManager.initFb(PERMISSIONS, facebookAppId, context);
		
		mFacebook = FacebookLoginManager.getmFb();
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);

    	// Restoring the saved session before the validity check lets a stored token be reused
    	// without a new login.
    	SessionStore.restore(mFacebook, context);
    	
    	// An invalid session is only reported to the listener; the likes request is made only on
    	// the valid branch.
    	if (!mFacebook.isSessionValid()) {
    		
    		// Catches exceptions thrown by the listener's own onSessionInvalid and logs them.
    		try{
    			if (facebookSessionListener != null){
    				
    				facebookSessionListener.onSessionInvalid();
    			}
    			
        	}catch (Exception e) {
        	
        		L.d(TAG, "User is logouted ... ");
				e.printStackTrace();
				
			} 
    		
    	} else {
    		
    		L.d(TAG, " User is logged ... ");
    		getUserLikes();
    	}
    }
	

	/*-----------------------------------------*/
	/* Private & Public classes */
	
    public void getUserLikes() {

    	// The answer arrives asynchronously in UserLikesRequestListener.onComplete, on the
    	// runner's thread.
    	mAsyncRunner.request("me/likes", new Bundle(), "GET", new UserLikesRequestListener());
    }
    
    
    public class UserLikesRequestListener extends BaseRequestListener{
    	
		public void onComplete(final String response) {
			
			try {
				
				JSONObject jsonContainer = new JSONObject(response);
				
		        // Only token errors end here; any other error message falls through to the normal
		        // parsing below.
		        if(jsonContainer.has("error")){
		        	
		            JSONObject jsonObject = jsonContainer.getJSONObject("error");
		            String errorMessage = jsonObject.getString("message");
		            
		            System.out.println("UserLikesRequestListener - errorMessage = " + errorMessage);
		            
		            // validating access token
		            if (errorMessage.contains("validating access token")
		            		|| errorMessage.contains("Invalid access token"))
		            {
		            	if (facebookSessionListener != null){
		    				
		    				facebookSessionListener.onSessionInvalid();
		    			}
		                return;
		            }
		        }
				
				JSONObject json = Util.parseJson(response);

				L.d(TAG, "UserLikesRequestListener: Response " + json);

				JSONArray userlikes = json.getJSONArray("data");
				likes.clear();
				
				// An empty data array still yields like=false and onSessionValid, through the else
				// branch.
				if (userlikes.length() != 0){
					
					for (int i = 0; i < userlikes.length(); i++) {
						
						JSONObject data = userlikes.getJSONObject(i);
						
						String id = data.getString("id");
						likes.add(id); // adaugam fiecare id in array-ul tinut de clasa 
					}

					// For example, with facebookAppId "123" and returned ids ["45", "123"], like
					// becomes "true"; with ["45"] it becomes "false".
					if(likes.contains(facebookAppId)){
						
						FacebookCheckAppLike.this.response.put("like", "true"); // daca id-ul cerut se afla printre likes-.uri, atunci facem update la JSON 
					
					}else{
						
						FacebookCheckAppLike.this.response.put("like", "false");
					}

					if (facebookSessionListener != null){
						
						facebookSessionListener.onSessionValid();
					}

					return;
					
				}else {
					
					FacebookCheckAppLike.this.response.put("like", "false");
					
					if (facebookSessionListener != null){
						
						facebookSessionListener.onSessionValid();
					}
					
				}

			} catch (JSONException e) {
				
				// A malformed body is reported as an invalid session, as a Facebook error is.
				e.printStackTrace();
				
				if (facebookSessionListener != null){
					
					facebookSessionListener.onSessionInvalid();
				}
				
			} catch (FacebookError e) {
				
                if (facebookSessionListener != null){
					
					facebookSessionListener.onSessionInvalid();
				}
				
				e.printStackTrace();
			}
		}

	}
    
	public FacebookSessionListener getFacebookSessionListener() {
		return facebookSessionListener;
	}

	public void setFacebookSessionListener(
			FacebookSessionListener facebookSessionListener) {
		this.facebookSessionListener = facebookSessionListener;
	}
	
	public JSONObject getResponse(){
		
		return this.response;
	}

}
