/*
 * Drives the Flickr screens against the server that StubServerRule runs. It covers the first
 * screen's two buttons, the albums screen with its OAuth login, the search screen with its
 * interesting list, tag gallery and typed search, and the export screen's upload. nextPage reads
 * the tiles out of the HTML a screen loads into its WebView, and pick calls the page's JavaScript
 * bridge as a WebView would. logIn plays the browser for the login screen and delivers its result.
 * FlickrStub.PHOTOS and TOKENS hold the server's state, which the asserts compare against.
 */
package com.taldetor.android.flickr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldetor.android.Wait;
import com.taldetor.android.ui.share.SaveExportActivity;
import com.taldetor.android.ui.share.SaveExportActivityTest;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.FlickrStub;
import stubs.Png;
import stubs.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class FlickrTest {

	@ClassRule public static StubServerRule server = new StubServerRule();

	/**
	 * The user id that the login signs in as. The albums and uploads are expected to belong to
	 * this owner.
	 */
	private static final String LENA = "12037949@N01";

	/** The extras every Flickr screen is started with (ColoringActivity passes the app's key and secret). */
	private static Intent keys() {
		// Every screen is built from these extras, with each test adding its own.
		return new Intent().putExtra("fApiKey", "placeholder-flickr-key").putExtra("fApiSecret", "placeholder-flickr-secret");
	}

	/**
	 * Waits for the next page the screen writes into its grid and gives the thumbs of its tiles, tile 0 first.
	 * The page comes with loadDataWithBaseURL: loadData would take it as a data: URL, which its first '#' (the
	 * tiles' colours) ends.
	 */
	private static List<String> nextPage(WebView grid, ShadowWebView.LoadDataWithBaseURL before) throws InterruptedException {
		// Comparing against before by reference lets the wait pass only on a newer load, not on
		// the page that was already shown.
		Wait.until(() -> shadowOf(grid).getLastLoadDataWithBaseURL() != null && shadowOf(grid).getLastLoadDataWithBaseURL() != before);
		List<String> thumbs = new ArrayList<>();
		// Each match takes a tile's background URL and the index its onclick passes. Indexes must
		// run 0, 1, 2 in page order, so a list position equals the tile number that pick uses.
		Matcher tile = Pattern.compile("url\\('([^']*)'\\);\" onclick=\"obj.myAction\\((\\d+)\\)").matcher(shadowOf(grid).getLastLoadDataWithBaseURL().data);
		while (tile.find()) {
			assertEquals(thumbs.size(), Integer.parseInt(tile.group(2)));
			thumbs.add(tile.group(1));
		}
		return thumbs;
	}

	/**
	 * Taps a tile: the page calls obj.myAction(tile), which a WebView lets it only when the method is marked for
	 * JavaScript, and runs it on its own bridge thread.
	 */
	private static void pick(WebView grid, int tile) throws Exception {
		Object obj = shadowOf(grid).getJavascriptInterface("obj");
		Method action = obj.getClass().getMethod("myAction", int.class);
		assertTrue(action.isAnnotationPresent(android.webkit.JavascriptInterface.class));
		// A separate thread calls the method, as the bridge would. join and then idling let
		// whatever the method posts to the main thread run before the asserts.
		Thread bridge = new Thread(() -> {
			try {
				action.invoke(obj, tile);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		bridge.start();
		bridge.join();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The login screen the Flickr screen opened: does there what a browser does (opens the page, follows
	 * it on to the callback URL, which the page's client gets) and hands its result back.
	 */
	private static void logIn(Activity screen) throws Exception {
		// Waits until the screen has started the login for a result, then builds the login screen
		// from that same request intent.
		Wait.until(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
		FlickrWebAuthentication page = Robolectric.buildActivity(FlickrWebAuthentication.class, login.intent).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// Follows each redirect by hand, and every http step must answer 302. The loop stops at
		// the first Location that is not http, which is the callback URL.
		while (url.startsWith("http")) {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setInstanceFollowRedirects(false);
			assertEquals(302, connection.getResponseCode());
			url = connection.getHeaderField("Location");
		}
		// Handing the callback URL to the page's client does what a WebView would do on that
		// redirect, and the page must then finish.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		assertTrue(page.isFinishing());
		// The login's result code and intent are delivered back to the opener under its request
		// intent.
		shadowOf(screen).receiveResult(login.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
	}

	/**
	 * Collects the URL with the given size suffix for each photo of owner. As a set, order and
	 * duplicates do not matter.
	 */
	private static Set<String> urls(String owner, String size) {
		Set<String> urls = new HashSet<>();
		for (FlickrStub.Photo p : FlickrStub.PHOTOS) {
			if (owner.equals(p.owner)) {
				urls.add(p.url(size));
			}
		}
		return urls;
	}

	@Test
	public void firstScreenOpensAlbumsOrSearchAndPassesThePickedPathBack() {
		// The albums button must start the OAuth screen for getPhotos, with the keys passed
		// through.
		FlickrFirstScreenActivity first = Robolectric.buildActivity(FlickrFirstScreenActivity.class, keys()).setup().get();
		first.findViewById(R.id.flickr_get_photos).performClick();
		Intent albums = shadowOf(first).getNextStartedActivityForResult().intent;
		assertEquals(FlickrOAuthActivity.class.getName(), albums.getComponent().getClassName());
		assertEquals("getPhotos", albums.getStringExtra("method"));
		assertEquals("placeholder-flickr-secret", albums.getStringExtra("fApiSecret"));

		first.findViewById(R.id.flickr_search_photos).performClick();
		IntentForResult search = shadowOf(first).getNextStartedActivityForResult();
		assertEquals(FlickrSearchImagesActivity.class.getName(), search.intent.getComponent().getClassName());
		assertEquals("placeholder-flickr-key", search.intent.getStringExtra("fApiKey"));
		String picked = "http://farm1.static.flickr.com/1001/5000010_abc_b.jpg";
		// A search result with a path must make the first screen finish as OK, returning that same
		// path.
		shadowOf(first).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("path", picked));
		assertTrue(first.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
		assertEquals(picked, shadowOf(first).getResultIntent().getStringExtra("path"));
	}

	@Test
	public void albumsLogInWithoutTokenThenShowTheUsersPhotosAndReturnTheLargeUrl() throws Exception {
		FlickrOAuthActivity albums = Robolectric.buildActivity(FlickrOAuthActivity.class, keys().putExtra("method", "getPhotos")).setup().get();
		// With no token stored, the screen must log in before it shows photos.
		logIn(albums);

		WebView grid = (WebView) albums.findViewById(R.id.flickr_user_photos_webView);
		List<String> thumbs = nextPage(grid, null);
		// After login, the nsid and token are kept in flickrPrefs. The stored token must be one
		// the server issued for that same user.
		SharedPreferences prefs = albums.getSharedPreferences("flickrPrefs", Activity.MODE_PRIVATE);
		assertEquals(LENA, prefs.getString("nsid", null));
		assertEquals(LENA, FlickrStub.TOKENS.get(prefs.getString("token", null)).nsid);
		// The grid must show the thumbnail (_t) of exactly this user's photos, each once.
		assertEquals(urls(LENA, "_t"), new HashSet<>(thumbs));
		assertEquals(thumbs.size(), new HashSet<>(thumbs).size());
		assertEquals("Lena Berg", ((TextView) albums.findViewById(R.id.friend_name)).getText().toString());
		assertNotNull(((ImageView) albums.findViewById(R.id.friend_image)).getDrawable());
		// Picking tile 3 returns the large size, which is that tile's thumb URL with _t.jpg
		// swapped for _b.jpg.
		pick(grid, 3);
		assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());
		assertEquals(thumbs.get(3).replace("_t.jpg", "_b.jpg"), shadowOf(albums).getResultIntent().getStringExtra("path"));

		// the stored token is checked and accepted: no login the next time
		FlickrOAuthActivity again = Robolectric.buildActivity(FlickrOAuthActivity.class, keys().putExtra("method", "getPhotos")).setup().get();
		// Passing null as before accepts the new screen's first page. The page must have as many
		// tiles as before, and no login may be started.
		assertEquals(thumbs.size(), nextPage((WebView) again.findViewById(R.id.flickr_user_photos_webView), null).size());
		assertNull(shadowOf(again).getNextStartedActivityForResult());
	}

	@Test
	public void searchShowsInterestingThenATagThenTypedTextAndReturnsTheLargeUrl() throws Exception {
		FlickrSearchImagesActivity search = Robolectric.buildActivity(FlickrSearchImagesActivity.class, keys()).setup().get();
		WebView grid = (WebView) search.findViewById(R.id.flickr_images_web_view);
		// The first page is the interesting list, with one tile for every public photo.
		List<String> interesting = nextPage(grid, null);
		int publicPhotos = 0;
		for (FlickrStub.Photo p : FlickrStub.PHOTOS) {
			publicPhotos += p.isPublic ? 1 : 0;
		}
		assertEquals(publicPhotos, interesting.size());
		assertEquals("Flickr 'interesting'", ((TextView) search.findViewById(R.id.flickr_images_title)).getText().toString());

		Gallery tags = (Gallery) search.findViewById(R.id.tags_gallery);
		ShadowWebView.LoadDataWithBaseURL before = shadowOf(grid).getLastLoadDataWithBaseURL();
		// Gallery item 2 shows the beach tag. Its page must hold the medium (_m) URL of every
		// public photo tagged beach.
		tags.performItemClick(null, 2, 2);
		List<String> beach = nextPage(grid, before);
		assertEquals("Flickr 'beach'", ((TextView) search.findViewById(R.id.flickr_images_title)).getText().toString());
		Set<String> tagged = new HashSet<>();
		for (FlickrStub.Photo p : FlickrStub.PHOTOS) {
			// Padding with spaces matches beach as a whole tag at the start, middle or end, while
			// a tag such as beaches does not match.
			if (p.isPublic && (" " + p.tags + " ").contains(" beach ")) {
				tagged.add(p.url("_m"));
			}
		}
		assertEquals(tagged, new HashSet<>(beach));

		// the user opens the search field, taps into it and types
		search.findViewById(R.id.flickr_search_btn).performClick();
		EditText text = (EditText) search.findViewById(R.id.flickr_search_text);
		// Focus is set on the field and recorded on the shadow activity, as a tap into it would,
		// before done is pressed with the field empty.
		text.requestFocus();
		shadowOf(search).setCurrentFocus(text);
		search.findViewById(R.id.flickr_done_search_btn).performClick();
		// An empty search is refused with this toast.
		assertEquals("Please enter text", ShadowToast.getTextOfLatestToast());

		search.findViewById(R.id.flickr_search_btn).performClick();
		text.requestFocus();
		shadowOf(search).setCurrentFocus(text);
		// The text has spaces around it, yet the search must find only the photo at PHOTOS index
		// 1.
		text.setText(" harbour ");
		before = shadowOf(grid).getLastLoadDataWithBaseURL();
		search.findViewById(R.id.flickr_done_search_btn).performClick();
		List<String> typed = nextPage(grid, before);
		FlickrStub.Photo harbour = FlickrStub.PHOTOS.get(1);
		assertEquals(List.of(harbour.url("_m")), typed);
		pick(grid, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		// The result is the large (_b) URL of the photo that was picked.
		assertEquals(harbour.url("_b"), shadowOf(search).getResultIntent().getStringExtra("path"));
	}

	@Test
	public void exportScreenUploadsThePictureToFlickrAfterTheLoginAndSaysSo() throws Exception {
		// A solid 50 × 40 PNG is cached and handed to the export screen as a file URI.
		byte[] png = Png.solid(50, 40, 0xc02080);
		Intent started = keys().setData(Uri.parse("file://" + SaveExportActivityTest.cachedPng(png).getAbsolutePath()));
		SaveExportActivity export = Robolectric.buildActivity(SaveExportActivity.class, started).setup().get();
		SaveExportActivityTest.pick(export, "Upload to Flickr");
		// Choosing the upload starts the OAuth screen for a result. The test builds that screen
		// and logs in.
		IntentForResult upload = shadowOf(export).getNextStartedActivityForResult();
		FlickrOAuthActivity flickr = Robolectric.buildActivity(FlickrOAuthActivity.class, upload.intent).setup().get();
		logIn(flickr);
		// The upload runs in the background, and the screen finishes when it is done. Its result
		// is then passed back to the export screen.
		Wait.until(flickr::isFinishing);
		shadowOf(export).receiveResult(upload.intent, shadowOf(flickr).getResultCode(), shadowOf(flickr).getResultIntent());
		assertEquals(export.getString(R.string.sin_share_upload_to_flickr_success), ShadowToast.getTextOfLatestToast());
		// The newest photo on the server must be the upload. It must belong to the logged-in user,
		// carry the title shown, and be in no set.
		FlickrStub.Photo added = FlickrStub.PHOTOS.get(FlickrStub.PHOTOS.size() - 1);
		assertEquals(LENA, added.owner);
		assertEquals("PicsIn.com", added.title);
		assertNull(added.setId);
		// flickrapi 1.1 sends the file in whole 512-byte buffers, so what arrives ends padded
		assertArrayEquals(png, Arrays.copyOf(added.file, png.length));

		// the picture is gone by the next upload: the screen ends its dialog and reports the failure
		SaveExportActivityTest.cachedPng(png).delete();
		// The toast count is taken so the failed upload can be shown to add no toast.
		int toasts = ShadowToast.shownToastCount();
		SaveExportActivityTest.pick(export, "Upload to Flickr");
		upload = shadowOf(export).getNextStartedActivityForResult();
		FlickrOAuthActivity failing = Robolectric.buildActivity(FlickrOAuthActivity.class, upload.intent).setup().get();
		// The token stored by the first upload makes a login unnecessary. With the file gone, the
		// screen must finish cancelled and with its dialog dismissed.
		Wait.until(failing::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failing).getResultCode());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(export).receiveResult(upload.intent, shadowOf(failing).getResultCode(), shadowOf(failing).getResultIntent());
		// No toast is added, and the last photo on the server is still the earlier upload.
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(added, FlickrStub.PHOTOS.get(FlickrStub.PHOTOS.size() - 1));
	}
}
