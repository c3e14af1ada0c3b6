/*
 * Fetches the user's friends from the Graph API and builds a JSON summary of either all friends or
 * six random ones, each with id, name and picture URL, then reports the outcome through
 * FacebookSessionListener. getRandomFriends either builds a session from a given token or sets up
 * and restores one through FacebookLoginManager. An invalid restored session is reported without
 * sending any request. FriendsRequestListener fetches each chosen friend's picture, fills
 * randomFriendsResponse and then calls onSessionValid, after which getRandomFriendsResponse holds
 * the result. The listener has to be set before getRandomFriends is called, or nothing is
 * notified.
 */
package com.taldetor.facebook;

import android.app.Activity;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.taldetor.android.L;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b> List of facebook friends.</b>.
 */
public class FacebookGetRandomFriends {

	public static final String TAG = "FacebookGetRandomFriends - ";

	/**
	 * These permissions are used only on the login path, when no token was supplied.
	 */
	private static final String[] PERMISSIONS =
            new String[] {"user_photos", "friends_photos"};

	public Activity context;

	FacebookSessionListener facebookSessionListener;

	/**
	 * The listener fills this object in place, and the same instance is kept across calls, so
	 * later results overwrite keys such as "friendsCount".
	 */
	public JSONObject randomFriendsResponse = new JSONObject();
	public String facebookAppId = "";
	/**
	 * When true, every friend is returned under "friends"; when false, six random friends are
	 * returned under "randomFriends".
	 */
	public boolean allFriends = false;
	
	/**
	 * When this is non-null, getRandomFriends skips the login manager and builds the session from
	 * this token.
	 */
	public String facebookToken = null;

	/**
	 * The main constructor 
	 * @param context Pass in the context 
	 */
	public FacebookGetRandomFriends(Activity context, String facebookAppId, String facebookToken) {

		this.context = context;
		this.facebookAppId = facebookAppId;
		this.facebookToken = facebookToken;
	}

	/**
	 * An overloaded constructor
	 * @param context Pass in the context 
	 * @param allFriends Pass in true to enable the return of all friends
	 */
	public FacebookGetRandomFriends(Activity context, String facebookAppId, String facebookToken, boolean allFriends) {

		this.context = context;
		this.facebookAppId = facebookAppId;
		this.allFriends = allFriends;
		this.facebookToken = facebookToken;
	}

	/**
	 * Get the facebook friends (random or all) 
	 */
	public void getRandomFriends() {
	    
	    if(facebookToken != null) {
                          
            Facebook facebook = new Facebook();
            facebook.setAccessToken(facebookToken);
            facebook.setAccessExpires(0);
            
            // Publishing this instance through FacebookLoginManager lets the activities' getmFb
            // calls use this session.
            FacebookLoginManager.setFb(facebook);
            
            // The session is saved so that the later SessionStore.restore calls in the album and
            // photo activities find it.
            SessionStore.save(facebook, context);
            
            AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);   
            asyncRunner.request("me/friends", new FriendsRequestListener());
           
        } else {
		
    		FacebookLoginManager.initFb(PERMISSIONS, facebookAppId, context);
    		
    		Facebook facebook = FacebookLoginManager.getmFb();
    		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
    				
    		SessionStore.restore(facebook, context);
    		
    		// With an invalid session no request is sent; the listener is told instead, and any
    		// exception it throws is logged.
    		if(!facebook.isSessionValid()) {
    			try {
    				if(facebookSessionListener != null) {
    					facebookSessionListener.onSessionInvalid(); 
    				}
    			} catch (Exception e) {
    				L.d(TAG, "User is logouted ... ");
    				e.printStackTrace();
    			}
    		} else { 
    			L.d(TAG, "User is logged ... ");
    			asyncRunner.request("me/friends", new FriendsRequestListener()); 
    		}
        }
	}

	/**
	 * Returns the response holding the friends (random or all)
	 */
	public JSONObject getRandomFriendsResponse() {
		return randomFriendsResponse;
	}

	/**
	 * A listener for request
	 */
	public class FriendsRequestListener extends BaseRequestListener {
		/**
		 * Runs the per-friend picture lookups synchronously inside this callback, so the time it
		 * takes grows with the number of friends fetched.
		 */
		@Override
		public void onComplete(String response) {

			try {

				L.d(TAG, "Response: " + response.toString());

				JSONObject json = new JSONObject(response);

				// Token errors are reported as an invalid session and stop here; other errors
				// reach Util.parseJson, whose FacebookError is caught below as an invalid session.
				if (json.has("error")) {
					JSONObject jsonObject = json.getJSONObject("error");
					String errorMessage = jsonObject.getString("message");

					System.out.println("RandomFriendsRequestListener - errorMessage = " + errorMessage);

					if (errorMessage.contains("validating access token") || errorMessage.contains("Invalid access token")) {

						if (facebookSessionListener != null) {
							facebookSessionListener.onSessionInvalid();
						}

						return;
					}
				}

				JSONObject jsonObject = Util.parseJson(response);
				JSONArray data = jsonObject.getJSONArray("data");

				// Get the friends for selecting
				if (allFriends && data.length() > 0) {
					int length = data.length();
					JSONArray allFriendsArray = new JSONArray();
					for (int i = 0; i < length; i++) {
						String friendId = data.getJSONObject(i).getString("id");
						String friendName = data.getJSONObject(i).getString("name");
						// Each picture comes from a separate request to the friend's node with
						// fields=picture; an IOException from this call is caught below.
						JSONObject js = Util.parseJson(Util.openUrl("https://graph.facebook.com/" + friendId + "?fields=picture", "GET", null));
						String friendPicture = js.getString("picture");
						JSONObject friend = new JSONObject();
						friend.put("friendId", friendId);
						friend.put("friendName", friendName);
						friend.put("friendPicture", friendPicture);
						allFriendsArray.put(friend);
					}
					randomFriendsResponse.put("friendsCount", data.length());
					randomFriendsResponse.put("friends", allFriendsArray);

				} else {
					// This branch also runs when allFriends is false; with ten friends,
					// "friendsCount" is first set to 0 here and then to 10 below.
					randomFriendsResponse.put("friendsCount", 0);
				}

				// Get the six random friends
				if (!allFriends) {

					// With fewer than six friends, no "randomFriends" key is written and
					// "friendsCount" is 0.
					if (data.length() >= 6) {
						JSONArray randomFriendsArray = new JSONArray();

						// The indexes 0 to n-1 are shuffled and the first six are taken, so no
						// friend is picked twice; with 10 friends, six of the ten shuffled indexes
						// are used.
						ArrayList<Integer> list = new ArrayList<Integer>();
						for (int i = 0; i < data.length(); i++) {
							list.add(i);
						}
						Collections.shuffle(list);

						for (int i = 0; i < 6; i++) {
							int index = list.get(i);
							System.out.println("index : " + index);
							String friendId = data.getJSONObject(index).getString("id");
							String friendName = data.getJSONObject(index).getString("name");
							JSONObject js = Util.parseJson(Util.openUrl("https://graph.facebook.com/" + friendId + "?fields=picture", "GET", null));
							String friendPicture = js.getString("picture");
							JSONObject randomFriend = new JSONObject();
							randomFriend.put("friendId", friendId);
							randomFriend.put("friendName", friendName);
							randomFriend.put("friendPicture", friendPicture);
							randomFriendsArray.put(randomFriend);
						}
						randomFriendsResponse.put("friendsCount", data.length());
						randomFriendsResponse.put("randomFriends", randomFriendsArray);

					} else {
						randomFriendsResponse.put("friendsCount", 0);
					}
				}

				// onSessionValid fires only when parsing finished; a JSON, IO or Facebook error
				// reports an invalid session.
				if (facebookSessionListener != null) {
					facebookSessionListener.onSessionValid();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// A reply that cannot be parsed goes through onFacebookError and so ends up as an
				// invalid session.
				onFacebookError(new FacebookError(e.toString()));
			} catch (FacebookError e) {
				e.printStackTrace();
				if (facebookSessionListener != null) {
					facebookSessionListener.onSessionInvalid();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A failed picture request is reported the same way, as an invalid session.
				onFacebookError(new FacebookError(e.toString()));
			}

		}

		/** A failed request, as a reply that cannot be read, is reported as an invalid session. */
		@Override
		public void onFacebookError(FacebookError e) {
			if (facebookSessionListener != null) {
				facebookSessionListener.onSessionInvalid();
			}
		}
	}

	/**
	 * Returns the listener notified of the session state.
	 */
	public FacebookSessionListener getFacebookSessionListener() {
		return facebookSessionListener;
	}

	public void setFacebookSessionListener(FacebookSessionListener facebookSessionListener) {
		this.facebookSessionListener = facebookSessionListener;
	}

}
