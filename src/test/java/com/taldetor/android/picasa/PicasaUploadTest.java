/*
 * Tests PicasaUploadPhotoActivity from start to end. The first test begins on the export screen
 * with a stored token, a granted location permission with a simulated fix, and a cached PNG; it
 * follows the "post" sign-in into the upload screen, makes a new album, builds a caption from
 * three phrase lists, uploads, and hands each result back up the chain until the success toast
 * shows. The second test runs the failure cases: an account without a profile, a withdrawn token,
 * a file the upload host refuses, and an album deleted before the photo goes in. open,
 * assertFailed and pick carry the steps the tests share, and each handoff between screens is made
 * by hand with receiveResult.
 */
package com.taldetor.android.picasa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldetor.android.Wait;
import com.taldetor.android.picasa.upload.CommonPhraseListActivity;
import com.taldetor.android.picasa.upload.DateAndTimeListActivity;
import com.taldetor.android.picasa.upload.LocationListActivity;
import com.taldetor.android.picasa.upload.PicasaUploadPhotoActivity;
import com.taldetor.android.ui.share.SaveExportActivity;
import com.taldetor.android.ui.share.SaveExportActivityTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PicasaStub;
import stubs.Png;
import stubs.StubServerRule;
import stubs.UploadHostStub;

@RunWith(RobolectricTestRunner.class)
public class PicasaUploadTest {

	@ClassRule
	public static StubServerRule server = new StubServerRule();

	@Test
	public void exportScreenUploadsIntoANewAlbumWithThePickedPhrases() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The stored token lets the "post" sign-in go on to the upload screen without the browser.
		app.getSharedPreferences(PicasaAuthAndAlbumsActivity.PREFS_NAME, 0).edit()
				.putString("credentialsToken", "1/stored").putString("credentialsTokenSecret", "secret").commit();
		// Gives the location phrase list a granted permission and a known GPS fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.5);
		here.setLongitude(2.25);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// A 120 by 80 solid PNG; its bytes must reach the stub unchanged.
		File picture = SaveExportActivityTest.cachedPng(Png.solid(120, 80, 0xff0000));

		SaveExportActivity export = Robolectric.buildActivity(SaveExportActivity.class,
				new Intent().setData(Uri.parse("file://" + picture.getAbsolutePath()))).setup().get();
		SaveExportActivityTest.pick(export, "Upload to Picasa");
		Intent post = shadowOf(export).getNextStartedActivityForResult().intent;
		assertEquals("post", post.getStringExtra("method"));
		PicasaAuthAndAlbumsActivity auth = Robolectric.buildActivity(PicasaAuthAndAlbumsActivity.class, post).setup().get();
		Intent uploadIntent = shadowOf(auth).getNextStartedActivityForResult().intent;
		final PicasaUploadPhotoActivity upload = Robolectric.buildActivity(PicasaUploadPhotoActivity.class, uploadIntent).setup().get();
		final Spinner albums = (Spinner) upload.findViewById(R.id.albumNames);
		Wait.until(() -> albums.getAdapter() != null);
		// The spinner lists the stub's existing albums.
		assertEquals(PicasaStub.ALBUMS.size(), albums.getAdapter().getCount());

		upload.findViewById(R.id.picasa_new_album).performClick();
		AlertDialog newAlbum = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) newAlbum.findViewById(R.id.picasa_new_album_name)).setText("Coloured pictures");
		newAlbum.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The new album makes a fourth entry, at index 3, and it is then selected as the upload
		// target.
		Wait.until(() -> albums.getAdapter().getCount() == 4);
		assertEquals("Coloured pictures", albums.getAdapter().getItem(3));
		albums.setSelection(3);

		// The caption field collects the three picks in order: common phrase, date and time,
		// location.
		String caption = pick(upload, 0, CommonPhraseListActivity.class, R.id.phrasesListId)
				+ pick(upload, 1, DateAndTimeListActivity.class, R.id.dateListId)
				+ pick(upload, 2, LocationListActivity.class, R.id.locationListId);
		assertEquals(caption, ((EditText) upload.findViewById(R.id.photo_caption_id)).getText().toString());

		upload.findViewById(R.id.upload_button).performClick();
		Wait.until(() -> upload.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
		// The new album's first photo must carry the caption as its title and the file's exact
		// bytes.
		PicasaStub.Photo photo = PicasaStub.ALBUMS.get(3).photos.get(0);
		assertEquals(caption, photo.title);
		assertArrayEquals(Files.readAllBytes(picture.toPath()), photo.bytes);
		// Results go back upload to sign-in, then sign-in to export; only the export screen shows
		// the success toast.
		shadowOf(auth).receiveResult(uploadIntent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
		shadowOf(export).receiveResult(post, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		assertEquals(export.getString(R.string.sin_share_upload_to_picasa_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAccountWithoutAProfileIsToldAndAFailedLoadUploadOrInsertEndsAsFailed() throws Exception {
		File picture = SaveExportActivityTest.cachedPng(Png.solid(120, 80, 0xff0000));
		// The stub gives this token no profile; the screen must say so and stay open with its
		// dialog gone.
		PicasaStub.NO_PROFILE.add("1/noprofile");
		PicasaUploadPhotoActivity upload = open("1/noprofile", picture);
		TextView user = (TextView) upload.findViewById(R.id.user_name);
		Wait.until(() -> user.getText().toString().startsWith("You need to register"));
		assertFalse(upload.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		PicasaStub.REVOKED.add("1/withdrawn");
		assertFailed(open("1/withdrawn", picture));

		// the upload host takes no file this large
		upload = open("1/stored", picture);
		Spinner albums = (Spinner) upload.findViewById(R.id.albumNames);
		Wait.until(() -> albums.getAdapter() != null);
		// With a limit of 10 bytes the host refuses the picture; the finally block puts back 8 <<
		// 20, which is 8,388,608 bytes.
		UploadHostStub.maxBytes = 10;
		try {
			upload.findViewById(R.id.upload_button).performClick();
			assertFailed(upload);
		} finally {
			UploadHostStub.maxBytes = 8 << 20;
		}

		// the chosen album is deleted before the photo goes in
		PicasaStub.Album gone = PicasaStub.album("Deleted meanwhile", "public");
		upload = open("1/stored", picture);
		Spinner again = (Spinner) upload.findViewById(R.id.albumNames);
		Wait.until(() -> again.getAdapter() != null);
		again.setSelection(PicasaStub.ALBUMS.indexOf(gone));
		PicasaStub.ALBUMS.remove(gone);
		upload.findViewById(R.id.upload_button).performClick();
		assertFailed(upload);
	}

	/** The upload screen that the "post" sign-in opens for the picture, signed in with that stored token. */
	private static PicasaUploadPhotoActivity open(String token, File picture) {
		// Every call overwrites the stored token, so each screen it opens signs in with the token
		// passed to it.
		RuntimeEnvironment.getApplication().getSharedPreferences(PicasaAuthAndAlbumsActivity.PREFS_NAME, 0).edit()
				.putString("credentialsToken", token).putString("credentialsTokenSecret", "secret").commit();
		PicasaAuthAndAlbumsActivity auth = Robolectric.buildActivity(PicasaAuthAndAlbumsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				PicasaAuthAndAlbumsActivity.class).putExtra("method", "post").putExtra("uploadedImgPath", picture.getPath())).setup().get();
		return Robolectric.buildActivity(PicasaUploadPhotoActivity.class, shadowOf(auth).getNextStartedActivityForResult().intent).setup().get();
	}

	/** The screen ends with RESULT_CANCELED and its progress dialog gone. */
	private static void assertFailed(PicasaUploadPhotoActivity upload) throws InterruptedException {
		// Failing paths finish the screen off the main thread, so the test waits first.
		Wait.until(() -> upload.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Picks the first phrase of the phrase list at that place of the "add text" dialog; returns it. */
	private static String pick(PicasaUploadPhotoActivity upload, int item, Class<? extends Activity> list, int listId) {
		// The dialog's item index chooses which phrase list opens, and the list's class is checked
		// against it.
		upload.findViewById(R.id.add_standart_text_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Intent intent = shadowOf(upload).getNextStartedActivityForResult().intent;
		assertEquals(list.getName(), intent.getComponent().getClassName());
		Activity phrases = Robolectric.buildActivity(list, intent).setup().get();
		ListView view = (ListView) phrases.findViewById(listId);
		view.performItemClick(null, 0, 0);
		// Handing the result back appends the phrase to the caption before the row's text is
		// returned.
		shadowOf(upload).receiveResult(intent, shadowOf(phrases).getResultCode(), shadowOf(phrases).getResultIntent());
		return (String) view.getItemAtPosition(0);
	}
}
