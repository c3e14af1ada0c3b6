/*
 * Tests PicasaAuthAndAlbumsActivity and the screens it opens, against PicasaStub behind the shared
 * stub server. Covered here are the browser sign-in with its callback, a stored token in the
 * activity's shared preferences that skips the browser, an album list spread over two pages, an
 * empty album, a deleted album, and a withdrawn token. Robolectric neither runs a started activity
 * nor delivers its result, so each test takes the intent a screen started for a result, builds
 * that activity itself, and hands the result back with receiveResult. The stub lists ALBUMS and
 * REVOKED are shared, so what a test adds is removed again in a finally block.
 */
package com.taldetor.android.picasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.taldetor.android.Wait;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PicasaStub;
import stubs.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class PicasaAlbumsTest {

	@ClassRule
	public static StubServerRule server = new StubServerRule();

	@Test
	public void signInShowsTheAlbumsAndAPickedPhotoIsReturned() throws Exception {
		// no sign-in left over from another test of this process
		java.lang.reflect.Field credentials = PicasaAuthAndAlbumsActivity.class.getDeclaredField("credentials");
		credentials.setAccessible(true);
		credentials.set(null, null);
		PicasaAuthAndAlbumsActivity albums = Robolectric.buildActivity(PicasaAuthAndAlbumsActivity.class, get()).setup().get();
		ShadowActivity shadow = shadowOf(albums);

		// With no credentials, the first thing started is the sign-in browser.
		Intent auth = shadow.getNextStartedActivityForResult().intent;
		PicasaWebAuthentication browser = Robolectric.buildActivity(PicasaWebAuthentication.class, auth).setup().get();
		WebView page = (WebView) browser.findViewById(R.id.picasa_webview);
		// Requests the page the web view loaded, without following redirects, so that the 302's
		// Location header can be handed to the web view client as the callback.
		HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		authorize.setInstanceFollowRedirects(false);
		assertEquals(302, authorize.getResponseCode());
		// Captures System.out while the callback runs so the printed text can be searched, and
		// restores it even when the assertion fails.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Returning true means the client handles the callback URL itself instead of loading
			// it.
			assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, authorize.getHeaderField("Location")));
		} finally {
			System.setOut(out);
		}
		// the callback's verifier is not written to the log
		assertFalse(printed.toString(), printed.toString().contains("oauth_verifier"));
		// Hands the browser's result to the album screen, which then shows the user and the album
		// grid.
		shadow.receiveResult(auth, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

		assertEquals(PicasaStub.USER, ((TextView) albums.findViewById(R.id.picasa_user_name)).getText().toString());
		GridView grid = (GridView) albums.findViewById(R.id.picasa_gridview);
		assertEquals(PicasaStub.ALBUMS.size(), grid.getAdapter().getCount());

		grid.performItemClick(null, 0, 0);
		Intent open = shadow.getNextStartedActivityForResult().intent;
		final PicasaAlbumPhotosActivity photos = Robolectric.buildActivity(PicasaAlbumPhotosActivity.class, open).setup().get();
		final WebView photoPage = (WebView) photos.findViewById(R.id.picasa_web_view);
		Wait.until(() -> shadowOf(photoPage).getLastLoadDataWithBaseURL() != null);
		// Each photo adds one "obj.myAction" call to the page, so the split gives one more piece
		// than there are photos: 3 calls give 4 pieces.
		assertEquals(PicasaStub.ALBUMS.get(0).photos.size(), shadowOf(photoPage).getLastLoadDataWithBaseURL().data.split("obj.myAction").length - 1);
		((PicasaAlbumPhotosActivity.JavascriptInterface) shadowOf(photoPage).getJavascriptInterface("obj")).myAction(1);
		shadow.receiveResult(open, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());

		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		String path = shadow.getResultIntent().getStringExtra("path");
		assertTrue(path, path.contains("/" + PicasaStub.ALBUMS.get(0).photos.get(1).id + "/"));
		// The returned path must be a URL that serves a decodable image of the chosen photo.
		assertNotNull(BitmapFactory.decodeStream(new URL(path).openStream()));
	}

	@Test
	public void storedSignInSkipsTheBrowserAnEmptyAlbumIsToldOfAndAGoneOneCloses() throws Exception {
		// A stored token and secret let the screen load the albums without the browser.
		RuntimeEnvironment.getApplication().getSharedPreferences(PicasaAuthAndAlbumsActivity.PREFS_NAME, 0).edit()
				.putString("credentialsToken", "1/stored").putString("credentialsTokenSecret", "secret").commit();
		// two pages of albums: the grid shows every album of both, the last ones new and empty
		List<PicasaStub.Album> added = new ArrayList<PicasaStub.Album>();
		// Adds albums until the stub holds 12, enough to need two pages; each album made here
		// joins PicasaStub.ALBUMS.
		for (int i = PicasaStub.ALBUMS.size(); i < 12; i++) {
			added.add(PicasaStub.album("Trip " + i, "public"));
		}
		try {
			PicasaAuthAndAlbumsActivity albums = Robolectric.buildActivity(PicasaAuthAndAlbumsActivity.class, get()).setup().get();
			ShadowActivity shadow = shadowOf(albums);
			GridView grid = (GridView) albums.findViewById(R.id.picasa_gridview);
			assertEquals(12, grid.getAdapter().getCount());

			// Position 11 is the last album added; its id travels as the "albumId" extra.
			grid.performItemClick(null, 11, 11);
			Intent open = shadow.getNextStartedActivityForResult().intent;
			assertEquals(PicasaAlbumPhotosActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(String.valueOf(added.get(added.size() - 1).id), open.getStringExtra("albumId"));
			final PicasaAlbumPhotosActivity photos = Robolectric.buildActivity(PicasaAlbumPhotosActivity.class, open).setup().get();
			// An album without photos closes its own screen; once the result is handed back, the
			// album screen shows the empty-album toast and stays open.
			Wait.until(() -> photos.isFinishing());
			shadow.receiveResult(open, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
			assertEquals(albums.getString(R.string.picasa_empty_album), ShadowToast.getTextOfLatestToast());
			assertTrue(!albums.isFinishing());

			// an album deleted since the list was shown: its screen closes as cancelled
			int at = PicasaStub.ALBUMS.indexOf(added.get(0));
			// Deleting the album from the stub after the grid was filled leaves a cell that points
			// at nothing.
			PicasaStub.ALBUMS.remove(at);
			grid.performItemClick(null, at, at);
			Intent gone = shadow.getNextStartedActivityForResult().intent;
			final PicasaAlbumPhotosActivity goneAlbum = Robolectric.buildActivity(PicasaAlbumPhotosActivity.class, gone).setup().get();
			Wait.until(() -> goneAlbum.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(goneAlbum).getResultCode());
			// The failed load must also dismiss its progress dialog.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Runs even on failure so that other tests see the stub's original album list.
			PicasaStub.ALBUMS.removeAll(added);
		}
	}

	@Test
	public void aWithdrawnStoredSignInAsksForANewOne() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PicasaAuthAndAlbumsActivity.PREFS_NAME, 0);
		// Stores a token that the stub is then told to treat as withdrawn.
		prefs.edit().putString("credentialsToken", "1/withdrawn").putString("credentialsTokenSecret", "secret").commit();
		PicasaStub.REVOKED.add("1/withdrawn");
		PicasaAuthAndAlbumsActivity albums = Robolectric.buildActivity(PicasaAuthAndAlbumsActivity.class, get()).setup().get();
		Intent auth = shadowOf(albums).getNextStartedActivityForResult().intent;
		assertEquals(PicasaWebAuthentication.class.getName(), auth.getComponent().getClassName());
		// Opening the browser must also have removed the stored token.
		assertNull(prefs.getString("credentialsToken", null));
	}

	/**
	 * The "get" method opens the screen to browse albums and pick a photo.
	 */
	private static Intent get() {
		return new Intent(RuntimeEnvironment.getApplication(), PicasaAuthAndAlbumsActivity.class).putExtra("method", "get");
	}
}
