/*
 * Robolectric tests of WallPostActivity, which uploads a picture and posts a message with the
 * picture's URL to the user's feed. It is started directly or through SaveExportActivity's share
 * choice. Failure cases end the activity with a non-OK result: a full feed, a picture deleted
 * before posting, or a refused token. A further test covers adding a common phrase to the message.
 * Before each test the session is cleared, the user's earlier posts are removed from
 * GraphStub.POSTS and a fresh PNG is cached, so the feed count and the uploaded bytes start from a
 * known state.
 */
package com.taldetor.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.taldetor.android.Wait;
import com.taldetor.android.picasa.upload.CommonPhraseListActivity;
import com.taldetor.android.ui.share.SaveExportActivity;
import com.taldetor.android.ui.share.SaveExportActivityTest;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.GraphStub;
import stubs.Png;
import stubs.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class WallPostActivityTest {

	/**
	 * One server for the whole class, started by the class rule.
	 */
	@ClassRule public static StubServerRule server = new StubServerRule();

	private File picture;

	@Before
	public void pictureAndNoSession() throws Exception {
		FacebookSessionTest.forgetSession();
		// Only the signed-in user's posts go, so the feed-limit count starts at zero while other
		// users' posts stay.
		GraphStub.POSTS.removeIf(p -> p.from.equals(GraphStub.ME));
		// A 200 by 150 solid picture whose bytes the upload test compares against.
		picture = SaveExportActivityTest.cachedPng(Png.solid(200, 150, 0x3080c0));
	}

	/**
	 * With a null token no fbToken extra is sent, so the activity has to log in itself.
	 */
	private WallPostActivity start(String token) throws InterruptedException {
		Intent intent = new Intent();
		intent.putExtra("fbAppId", "100000000000001");
		intent.putExtra("path", picture.getAbsolutePath());
		intent.putExtra("appName", "cartooncoloring");
		if (token != null) {
			intent.putExtra("fbToken", token);
		}
		WallPostActivity wall = Robolectric.buildActivity(WallPostActivity.class, intent).setup().get();
		// Returns once there is no session object or the session is valid, so a login in progress
		// has completed before the test types.
		Wait.until(() -> FacebookLoginManager.getmFb() == null || FacebookLoginManager.getmFb().isSessionValid());
		return wall;
	}

	/**
	 * Types the message, presses post and waits until the activity finishes, so the result code is
	 * set when this returns.
	 */
	private static void post(WallPostActivity wall, String message) throws InterruptedException {
		((EditText) wall.findViewById(R.id.fb_wall_post_message)).setText(message);
		wall.findViewById(R.id.wall_post_button).performClick();
		Wait.until(wall::isFinishing);
	}

	@Test
	public void uploadsThePictureAndPostsMessageAndItsUrlToTheFeed() throws Exception {
		WallPostActivity wall = start(null);
		post(wall, "My cartoon");
		assertEquals(Activity.RESULT_OK, shadowOf(wall).getResultCode());
		GraphStub.Post last = GraphStub.POSTS.get(GraphStub.POSTS.size() - 1);
		assertEquals(GraphStub.ME, last.from);
		assertEquals("My cartoon", last.message);
		// The picture URL is passed as the failure message, so a mismatch shows the actual URL.
		assertTrue(last.picture, last.picture.startsWith("https://picturehub.example/android/fbWallPost/uploaded/cartooncoloring/"));
		// Downloads the posted URL and compares its bytes with the local file, checking the upload
		// end to end.
		try (InputStream in = new URL(last.picture).openStream()) {
			assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void exportScreenStartsTheWallPostAndShowsItsLimitReachedFailure() throws Exception {
		long now = System.currentTimeMillis();
		// FEED_LIMIT posts by the user fill the feed, so the next post is refused with "limit
		// reached".
		for (int i = 0; i < GraphStub.FEED_LIMIT; i++) {
			GraphStub.POSTS.add(new GraphStub.Post(GraphStub.ME + "_x" + i, GraphStub.ME, "post " + i, null, now));
		}
		Intent intent = new Intent();
		// The export screen takes the picture as a file URI and the app name as fbAppName, unlike
		// the path and appName extras used in start.
		intent.setData(Uri.parse("file://" + picture.getAbsolutePath()));
		intent.putExtra("fbAppId", "100000000000001");
		intent.putExtra("fbAppName", "cartooncoloring");
		SaveExportActivity export = Robolectric.buildActivity(SaveExportActivity.class, intent).setup().get();
		SaveExportActivityTest.pick(export, export.getString(R.string.upload_to_facebook));
		// The export screen starts WallPostActivity for a result; the test builds that activity
		// from the same intent.
		Intent request = shadowOf(export).getNextStartedActivityForResult().intent;
		assertEquals(WallPostActivity.class.getName(), request.getComponent().getClassName());
		WallPostActivity wall = Robolectric.buildActivity(WallPostActivity.class, request).setup().get();
		// No token is passed on this path, so the test waits for the activity's own login.
		Wait.until(() -> FacebookLoginManager.getmFb().isSessionValid());
		post(wall, "One too many");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(wall).getResultCode());
		assertTrue(shadowOf(wall).getResultIntent().getStringExtra("errorMessage").contains("limit reached"));
		// Feeds the cancelled result back to the export screen, which shows the failure toast.
		shadowOf(export).receiveResult(request, shadowOf(wall).getResultCode(), shadowOf(wall).getResultIntent());
		assertEquals(export.getString(R.string.sin_share_post_to_fb_wall_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPictureGoneBeforeThePostEndsCancelled() throws Exception {
		WallPostActivity wall = start(Facebook.LOGIN_TOKEN);
		// Deleted after start, so the activity opened with the file present and loses it only
		// before posting.
		assertTrue(picture.delete());
		post(wall, "My cartoon");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(wall).getResultCode());
	}

	@Test
	public void rejectedTokenEndsWith128() throws Exception {
		WallPostActivity wall = start("no-such-token");
		Wait.until(wall::isFinishing);
		// A refused token ends the activity on its own, with the 128 result named in the test.
		assertEquals(FacebookMainScreenActivity.RESULT_FACEBOOK_ACCESS_TOKEN_INVALID, shadowOf(wall).getResultCode());
	}

	@Test
	public void pickedPhraseIsAppendedToTheMessage() throws Exception {
		WallPostActivity wall = start(Facebook.LOGIN_TOKEN);
		EditText message = (EditText) wall.findViewById(R.id.fb_wall_post_message);
		message.setText("Hello. ");
		// The button opens a dialog whose first item starts CommonPhraseListActivity for a result.
		wall.findViewById(R.id.add_fb_standart_text_button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, 0, 0);
		Intent request = shadowOf(wall).getNextStartedActivityForResult().intent;
		assertEquals(CommonPhraseListActivity.class.getName(), request.getComponent().getClassName());
		CommonPhraseListActivity phrases = Robolectric.buildActivity(CommonPhraseListActivity.class, request).setup().get();
		ListView list = (ListView) phrases.findViewById(com.taldetor.android.picasa.R.id.phrasesListId);
		// The phrase text is read before the click, to compare with the message afterwards.
		String phrase = (String) list.getItemAtPosition(1);
		list.performItemClick(null, 1, 1);
		// Hands the phrase screen's result back to the wall screen by hand.
		shadowOf(wall).receiveResult(request, shadowOf(phrases).getResultCode(), shadowOf(phrases).getResultIntent());
		// The phrase is appended to the text already typed, not put in its place.
		assertEquals("Hello. " + phrase, message.getText().toString());
	}
}
