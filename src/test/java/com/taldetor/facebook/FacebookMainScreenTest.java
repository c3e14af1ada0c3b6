/*
 * Robolectric tests of the Facebook picture picker against the stub server. The main screen signs
 * in with a given token or a stored session, shows the user's name, and opens album, tagged,
 * friends or news-feed screens for a result. The tests act as the system would: they build each
 * child from the intent its parent asked for, click grid items, and pass each finished child's
 * result back to its parent. A picked photo's path comes back out of the main screen and must open
 * as a decodable image. Other tests cover logout and rejected-token result codes, keeping network
 * use off the main thread, and an error result after a logout elsewhere.
 */
package com.taldetor.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.taldetor.android.Wait;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class FacebookMainScreenTest {

	@ClassRule public static StubServerRule server = new StubServerRule();

	private static final String PICTURES = "https://graph.facebook.com/pictures/";

	@Before
	public void noSession() {
		// Runs before each test, so every test starts from the session state that forgetSession
		// leaves.
		FacebookSessionTest.forgetSession();
	}

	static Intent mainIntent(String token) {
		Intent intent = new Intent();
		intent.putExtra("fbAppId", "100000000000001");
		// With a null token, fbToken is not put at all, so the screen has to sign in without a
		// given token.
		if (token != null) {
			intent.putExtra("fbToken", token);
		}
		return intent;
	}

	static FacebookMainScreenActivity signedIn(String token) throws InterruptedException {
		FacebookMainScreenActivity main = Robolectric.buildActivity(FacebookMainScreenActivity.class, mainIntent(token)).setup().get();
		TextView name = (TextView) main.findViewById(R.id.friend_name);
		// Waiting also ends when the screen is finishing, which is how a rejected token shows up.
		Wait.until(() -> "Dana Miller".equals(name.getText().toString()) || main.isFinishing());
		return main;
	}

	/** Starts the screen that parent asked for, the way the system would. */
	private static <T extends Activity> T next(Activity parent, Class<T> type) {
		// Asserts which screen was requested, then builds it from the very intent the parent
		// started, so that back can later match the request.
		Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the finished child's result back to parent. */
	private static void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// The child's own intent is used as the request, so the result reaches the parent's
		// handling for that same start.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static GridView filledGrid(Activity screen, int count) throws InterruptedException {
		GridView grid = (GridView) screen.findViewById(R.id.gridview);
		// The adapter is set only after loading, so the test waits for it before counting items.
		Wait.until(() -> grid.getAdapter() != null);
		assertEquals(count, grid.getAdapter().getCount());
		return grid;
	}

	/** The path the main screen hands its caller; the picture behind it is a real image. */
	private static String pickedPath(FacebookMainScreenActivity main) throws Exception {
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		String path = shadowOf(main).getResultIntent().getStringExtra("path");
		// decodeStream returns null for bytes that are not an image, so this checks that a real
		// picture sits behind the path.
		try (InputStream in = new URL(path).openStream()) {
			assertNotNull(BitmapFactory.decodeStream(in));
		}
		return path;
	}

	@Test
	public void signsInShowsNameAndFourButtonsThenLogsOutWith129() throws Exception {
		FacebookMainScreenActivity main = signedIn(null);
		assertEquals("Dana Miller", ((TextView) main.findViewById(R.id.friend_name)).getText().toString());
		for (int id : new int[] {R.id.getImageFromMyAlbum, R.id.getImageFromMyTagged, R.id.getImageFromFriendsAlbum, R.id.getNewFeeds}) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		}
		main.findViewById(R.id.logoutButton).performClick();
		// Logout finishes asynchronously; afterwards, restoring the stored session into a fresh
		// Facebook object must give an invalid session.
		Wait.until(main::isFinishing);
		assertEquals(FacebookMainScreenActivity.RESULT_FACEBOOK_LOGOUT_FINISH, shadowOf(main).getResultCode());
		Facebook stored = new Facebook();
		SessionStore.restore(stored, main);
		assertFalse(stored.isSessionValid());
	}

	@Test
	public void givenTokenIsUsedAndARejectedOneEndsWith128() throws Exception {
		FacebookMainScreenActivity main = signedIn(Facebook.LOGIN_TOKEN);
		assertFalse(main.isFinishing());
		// The same sign-in helper returns once the rejected screen is finishing.
		FacebookMainScreenActivity rejected = signedIn("no-such-token");
		assertTrue(rejected.isFinishing());
		assertEquals(FacebookMainScreenActivity.RESULT_FACEBOOK_ACCESS_TOKEN_INVALID, shadowOf(rejected).getResultCode());
	}

	@Test
	public void myAlbumThenPhotoPickReturnsItsSource() throws Exception {
		FacebookMainScreenActivity main = signedIn(Facebook.LOGIN_TOKEN);
		main.findViewById(R.id.getImageFromMyAlbum).performClick();
		FacebookMyAlbumsActivity albums = next(main, FacebookMyAlbumsActivity.class);
		GridView albumGrid = filledGrid(albums, 3);
		assertEquals("picturehub.example", ((FacebookImage) albumGrid.getAdapter().getItem(2)).getImageTitle());
		// The view argument is null, and the position and id are both the row index.
		albumGrid.performItemClick(null, 0, 0);
		FacebookFriendsPhotosActivity photos = next(albums, FacebookFriendsPhotosActivity.class);
		filledGrid(photos, 3).performItemClick(null, 1, 1);
		// Results travel back innermost first: the photos screen to the albums screen, then the
		// albums screen to the main screen.
		back(albums, photos);
		back(main, albums);
		assertEquals(PICTURES + "3000002_n.png", pickedPath(main));
	}

	@Test
	public void taggedPhotoAndNewsFeedPicturePicksReturnTheirPaths() throws Exception {
		FacebookMainScreenActivity main = signedIn(Facebook.LOGIN_TOKEN);
		main.findViewById(R.id.getImageFromMyTagged).performClick();
		FacebookImageByTagActivity tagged = next(main, FacebookImageByTagActivity.class);
		filledGrid(tagged, 4).performItemClick(null, 3, 3);
		back(main, tagged);
		assertEquals(PICTURES + "3000010_n.png", pickedPath(main));

		// the feed holds the friends' posts with a picture, newest first; a status and a stranger's post are left out
		main = signedIn(Facebook.LOGIN_TOKEN);
		main.findViewById(R.id.getNewFeeds).performClick();
		FacebookGetUserNewFeeds feed = next(main, FacebookGetUserNewFeeds.class);
		filledGrid(feed, 2).performItemClick(null, 0, 0);
		back(main, feed);
		assertEquals(PICTURES + "3000009_n.png", pickedPath(main));
	}

	/** Notes each connection opened on the main thread, where the platform refuses network use. */
	private static final class MainThreadNetwork extends ProxySelector {
		/**
		 * Copy-on-write, because select may run on background threads while the test reads the
		 * list.
		 */
		final List<URI> opened = new CopyOnWriteArrayList<>();

		@Override
		public List<Proxy> select(URI uri) {
			// Only calls made on the main looper's thread are recorded.
			if (Looper.getMainLooper().isCurrentThread()) {
				opened.add(uri);
			}
			// A direct connection, so that requests still go through.
			return List.of(Proxy.NO_PROXY);
		}

		@Override
		public void connectFailed(URI uri, SocketAddress address, IOException e) {
		}
	}

	@Test
	public void friendThenAlbumThenPhotoPickReturnsItsSourceWithNoNetworkOnTheMainThread() throws Exception {
		ProxySelector system = ProxySelector.getDefault();
		MainThreadNetwork network = new MainThreadNetwork();
		// Every connection made while the picker runs now asks this selector; the finally block
		// restores the previous one for later tests.
		ProxySelector.setDefault(network);
		FacebookMainScreenActivity main;
		try {
			main = signedIn(Facebook.LOGIN_TOKEN);
			main.findViewById(R.id.getImageFromFriendsAlbum).performClick();
			FacebookFriendsActivity friends = next(main, FacebookFriendsActivity.class);
			filledGrid(friends, 8).performItemClick(null, 0, 0);
			// The friend click starts the albums screen only after a load, so the test waits for
			// the request.
			Wait.until(() -> shadowOf(friends).peekNextStartedActivityForResult() != null);
			FacebookFriendsAlbumsActivity albums = next(friends, FacebookFriendsAlbumsActivity.class);
			assertEquals("Alex Stone", albums.getIntent().getStringExtra("fbSelectedFriendName"));
			filledGrid(albums, 2).performItemClick(null, 0, 0);
			// Handing the album result back makes the friends screen ask for the photos screen
			// next.
			back(friends, albums);
			FacebookFriendsPhotosActivity photos = next(friends, FacebookFriendsPhotosActivity.class);
			filledGrid(photos, 2).performItemClick(null, 1, 1);
			back(friends, photos);
			back(main, friends);
		} finally {
			ProxySelector.setDefault(system);
		}
		// An empty list means no connection was opened on the main thread.
		assertEquals("[]", network.opened.toString());
		assertEquals(PICTURES + "3000008_n.png", pickedPath(main));
	}

	@Test
	public void facebookErrorFromAChildAfterALogoutElsewhereLeavesTheScreenOpen() throws Exception {
		FacebookMainScreenActivity main = signedIn(Facebook.LOGIN_TOKEN);
		main.findViewById(R.id.getImageFromMyAlbum).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		// Starting this screen logs out locally before the error result reaches the main screen,
		// which is expected to stay open.
		Robolectric.buildActivity(FacebookLogoutLocallyActivity.class).setup();
		shadowOf(main).receiveResult(request, FacebookMainScreenActivity.RESULT_FACEBOOK_ERROR, new Intent());
		assertFalse(main.isFinishing());
	}
}
