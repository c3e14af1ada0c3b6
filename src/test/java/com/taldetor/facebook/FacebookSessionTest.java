/*
 * Robolectric tests of the Facebook session: a stored token, local logout, the app-like check, the
 * friends lookup and signup via Facebook, all answered by the class's local server, which accepts
 * the tokens listed in GraphStub.TOKENS. Each test starts with no Facebook session and no session
 * listeners, so static state left by an earlier test cannot leak in. The like helper drives
 * FacebookCheckAppLike and polls an Outcome listener until a callback has fired.
 */
package com.taldetor.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.taldetor.android.Wait;
import com.taldetor.facebook.taldetor.TaldetorSignupViaFacebookActivity;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.GraphStub;
import stubs.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class FacebookSessionTest {

	/**
	 * A class rule, so one server runs around all tests of this class.
	 */
	@ClassRule public static StubServerRule server = new StubServerRule();

	private static final String APP_ID = "100000000000001";

	private Activity host;

	/** Records what the helpers tell their listener. */
	static class Outcome implements FacebookSessionListener {
		/**
		 * Null until a callback fires; volatile so that a write from any thread is seen by the
		 * polling Wait.until loop.
		 */
		volatile String state;

		public void onSessionValid() {
			state = "valid";
		}

		public void onSessionInvalid() {
			state = "invalid";
		}
	}

	@Before
	public void noSession() {
		// Cleared before the host is built, so the activity sees no session from an earlier test.
		forgetSession();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** As a new process: no Facebook session and no session listeners. */
	static void forgetSession() {
		FacebookLoginManager.setFb(null);
		SessionEvents.removeAll();
	}

	/**
	 * The new session has expiry 0, which isSessionValid treats as never ending, so validity hangs
	 * only on whether the server knows the token.
	 */
	private void storeSession(String token) {
		Facebook session = new Facebook();
		session.setAccessToken(token);
		SessionStore.save(session, host);
	}

	private String like(String appId) throws Exception {
		FacebookCheckAppLike check = new FacebookCheckAppLike(host, appId);
		Outcome outcome = new Outcome();
		check.setFacebookSessionListener(outcome);
		check.checkFBSession();
		Wait.until(() -> outcome.state != null);
		// Folds both outcomes into one string: the "like" field on a valid session, otherwise
		// "invalid".
		return outcome.state.equals("valid") ? check.getResponse().getString("like") : outcome.state;
	}

	@Test
	public void logoutLocallyClearsTheSessionAndTheNextScreenSignsInAgain() throws Exception {
		storeSession(Facebook.LOGIN_TOKEN);
		assertEquals("true", like(APP_ID));
		// The logout screen finishes during setup, with RESULT_OK.
		Activity logout = Robolectric.buildActivity(FacebookLogoutLocallyActivity.class).setup().get();
		assertTrue(logout.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(logout).getResultCode());
		Facebook stored = new Facebook();
		// Restoring into a fresh session object shows whether the stored token survived the
		// logout.
		SessionStore.restore(stored, host);
		assertFalse(stored.isSessionValid());

		// After logout the main screen still signs in, through a new login rather than the cleared
		// token.
		FacebookMainScreenActivity main = FacebookMainScreenTest.signedIn(null);
		assertEquals("Dana Miller", ((TextView) main.findViewById(R.id.friend_name)).getText().toString());
	}

	@Test
	public void aStoredSessionIsUsedOnANewStartWithoutANewLogin() throws Exception {
		// Registers the token as the signed-in user's, so the server accepts it.
		GraphStub.TOKENS.put("earlier-token", GraphStub.ME);
		storeSession("earlier-token");
		FacebookMainScreenActivity main = FacebookMainScreenTest.signedIn(null);
		assertEquals("Dana Miller", ((TextView) main.findViewById(R.id.friend_name)).getText().toString());
		// Proves the stored token was reused and not replaced by the login's LOGIN_TOKEN.
		assertEquals("earlier-token", FacebookLoginManager.getmFb().getAccessToken());
	}

	@Test
	public void appLikeAnswersTrueOrFalseAndARejectedTokenIsAnInvalidSession() throws Exception {
		storeSession(Facebook.LOGIN_TOKEN);
		assertEquals("true", like(APP_ID));
		assertEquals("false", like("100000000000002"));
		// A token absent from GraphStub.TOKENS is refused by the server and reported as an invalid
		// session.
		storeSession("no-such-token");
		assertEquals("invalid", like(APP_ID));
	}

	@Test
	public void randomFriendsAreSixDistinctOnesAndAllFriendsComeWithPictures() throws Exception {
		FacebookGetRandomFriends random = new FacebookGetRandomFriends(host, APP_ID, Facebook.LOGIN_TOKEN);
		Outcome outcome = new Outcome();
		random.setFacebookSessionListener(outcome);
		random.getRandomFriends();
		Wait.until(() -> outcome.state != null);
		assertEquals(8, random.getRandomFriendsResponse().getInt("friendsCount"));
		JSONArray six = random.getRandomFriendsResponse().getJSONArray("randomFriends");
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < six.length(); i++) {
			ids.add(six.getJSONObject(i).getString("friendId"));
		}
		// The set drops repeats, so a size of 6 means six distinct friends out of the eight.
		assertEquals(6, ids.size());

		// The trailing true asks for every friend instead of a random six.
		FacebookGetRandomFriends all = new FacebookGetRandomFriends(host, APP_ID, Facebook.LOGIN_TOKEN, true);
		Outcome allOutcome = new Outcome();
		all.setFacebookSessionListener(allOutcome);
		all.getRandomFriends();
		Wait.until(() -> allOutcome.state != null);
		JSONArray friends = all.getRandomFriendsResponse().getJSONArray("friends");
		assertEquals(8, friends.length());
		assertEquals("Alex Stone", friends.getJSONObject(0).getString("friendName"));
		assertEquals("https://graph.facebook.com/pictures/100002_q.png", friends.getJSONObject(0).getString("friendPicture"));
	}

	@Test
	public void signupReturnsTheUserAndTheAccessTokenOrCancelsWhenTheProfileIsRefused() throws Exception {
		Intent intent = new Intent();
		// The signup screen reads the app id from this extra.
		intent.putExtra("fbAppId", APP_ID);
		Activity signup = Robolectric.buildActivity(TaldetorSignupViaFacebookActivity.class, intent).setup().get();
		// Signup finishes by itself once the login and the profile request are done.
		Wait.until(signup::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
		Intent result = shadowOf(signup).getResultIntent();
		assertEquals("100001", result.getStringExtra("userId"));
		assertEquals("Dana Miller", result.getStringExtra("userName"));
		assertEquals("https://www.facebook.com/profile.php?id=100001", result.getStringExtra("userProfileUrl"));
		assertEquals("dana.miller@mail.example", result.getStringExtra("userEmail"));
		assertEquals(Facebook.LOGIN_TOKEN, result.getStringExtra("userAccessToken"));

		// the server has revoked the token that the login grants
		GraphStub.TOKENS.remove(Facebook.LOGIN_TOKEN);
		try {
			Activity refused = Robolectric.buildActivity(TaldetorSignupViaFacebookActivity.class, intent).setup().get();
			Wait.until(refused::isFinishing);
			assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
		} finally {
			// In finally, so later tests still get LOGIN_TOKEN accepted even when an assertion
			// above fails.
			GraphStub.TOKENS.put(Facebook.LOGIN_TOKEN, GraphStub.ME);
		}
	}
}
