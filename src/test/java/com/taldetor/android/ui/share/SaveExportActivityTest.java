/*
 * Robolectric tests of the export screen reached through share. Before each test, external storage
 * is mounted, the colouring screen is started with ColoringRun.start, and its share button is
 * clicked; the intent it starts is kept, along with the PNG file its data URI points to. Each test
 * builds SaveExportActivity from that intent and chooses a way out by the title shown in its list
 * row, which pick finds by inflating each row from the list adapter.
 */
package com.taldetor.android.ui.share;

import static com.bramerel.color.cartoon.ColoringRun.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bramerel.color.cartoon.ColoringActivity;
import com.bramerel.color.cartoon.ColoringView;
import com.taldetor.android.Wait;
import com.taldetor.android.util.ResManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/**
 * Share on the colouring screen saves the picture and opens the export screen with it; its ways
 * out save it on the SD card and send it by e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveExportActivityTest {

	/**
	 * The intent the colouring screen starts on share; every test builds the export screen from
	 * it.
	 */
	private Intent export;
	/**
	 * The picture the colouring screen wrote, found from the intent's data path.
	 */
	private File png;

	@Before
	public void shareFromTheColouringScreen() throws Exception {
		// Storage is mounted before share, since the picture is expected in a folder on external
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final ColoringActivity coloring = start();
		coloring.findViewById(R.id.menu_share_btn).performClick();
		// getNextStartedActivity removes the intent it returns, so the intent is captured in the
		// same call that tests it; a one-slot array lets the lambda store it.
		final Intent[] next = new Intent[1];
		Wait.until(() -> (next[0] = shadowOf(coloring).getNextStartedActivity()) != null);
		export = next[0];
		png = new File(export.getData().getPath());
	}

	/** Opens the export screen as the colouring screen asked and picks the way with this title. */
	private SaveExportActivity openAndPick(int title) {
		SaveExportActivity screen = Robolectric.buildActivity(SaveExportActivity.class, export).setup().get();
		// The resource id is turned into the text that the rows show.
		pick(screen, screen.getString(title));
		return screen;
	}

	/** Picks the way whose row shows this title. */
	public static void pick(SaveExportActivity screen, String title) {
		ListView list = (ListView) screen.findViewById(R.id.export_list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds a fresh row for each position, and its title
			// is read from that row.
			TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.export_category_item_text);
			if (title.equals(row.getText().toString())) {
				// The first row whose title matches is clicked; if none matches, the test fails.
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		fail("no way " + title);
	}

	/** Writes the PNG into the app's cache, as a picture to share. */
	public static File cachedPng(byte[] png) throws IOException {
		// The fixed name means each call overwrites the file written by the one before.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
		Files.write(file.toPath(), png);
		return file;
	}

	@Test
	public void sharedPngIsSavedOnTheSdCardUnderTheNameTheUserGives() throws Exception {
		assertEquals(SaveExportActivity.class.getName(), export.getComponent().getClassName());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "CartoonColoring/temp"), png.getParentFile());
		// The shared picture decodes to the colouring view's image width.
		assertEquals(ColoringView.imageWidth, BitmapFactory.decodeFile(png.getPath()).getWidth());

		SaveExportActivity screen = openAndPick(R.string.sin_share_save_to_sd_card_title);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) dialog.findViewById(R.id.save_export_filename);
		// The name field starts filled with the shared file's name.
		assertEquals(png.getName(), name.getText().toString());
		name.setText("my picture.png");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted to the main looper before the file and the toast are
		// checked.
		ShadowLooper.idleMainLooper();

		File saved = new File(Environment.getExternalStorageDirectory(), "CartoonColoring/my picture.png");
		// The saved copy holds exactly the shared file's bytes.
		assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(saved.toPath()));
		// The media scanner is expected to be given the saved path.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
		assertEquals(screen.getString(R.string.sin_share_saved_in, saved.getPath()), ShadowToast.getTextOfLatestToast());

		// The same name again keeps the saved file and tells the user.
		Files.write(saved.toPath(), new byte[] { 1 });
		pick(screen, screen.getString(R.string.sin_share_save_to_sd_card_title));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.save_export_filename)).setText("my picture.png");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The single byte is still there, so the second save did not overwrite the file.
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(saved.toPath()));
		assertEquals(screen.getString(R.string.msg_text_alredy_exists), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailOffersThePictureWithTheSubjectAndBody() {
		// The title's resource id is looked up by its name through ResManager.
		SaveExportActivity screen = openAndPick(ResManager.getResStringId(RuntimeEnvironment.getApplication(), "sin_share_send_email_title"));
		// The started intent carries the send intent as its EXTRA_INTENT extra.
		Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(screen.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("http://stats.example/logstat.php?"));
		// The stream points at the shared PNG itself.
		assertEquals(Uri.fromFile(png), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
