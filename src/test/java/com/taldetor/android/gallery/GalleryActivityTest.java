/*
 * Drives GalleryActivity under Robolectric against the stub HTTP server that StubServerRule keeps
 * up for the whole class. The tests check the public tab's paging, the order of the second tab's
 * pictures, empty tabs when the server is down, reuse of thumbnails, what a tap returns in
 * "getImage" mode or opens in the default mode, and that the .tmp folder is emptied on leaving.
 * Every test opens the screen through start, which blocks until the grid has an adapter, and reads
 * the grid back as gift URLs through names. Tests that stop the server or add pictures undo that
 * in a finally block, because the server and GalleryStub.PICTURES are shared by every test of the
 * process.
 */
package com.taldetor.android.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.GridView;

import com.taldetor.android.Wait;
import com.taldetor.android.api.Constants;
import com.taldetor.android.api.model.Gift;
import com.taldetor.android.ui.share.SaveExportActivity;
import com.taldetor.android.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.GalleryStub;
import stubs.StubServer;
import stubs.StubServerRule;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

	/**
	 * A class rule must be a public static field; the one server then answers every test in this
	 * class.
	 */
	@ClassRule public static StubServerRule server = new StubServerRule();

	/**
	 * Builds and runs the activity through create, start and resume with profile 1; mode "" opens
	 * the export screen on a tap, "getImage" returns URLs as the result. It returns the controller
	 * so a caller can drive the rest of the lifecycle.
	 */
	private static ActivityController<GalleryActivity> start(String gallery, String mode) throws InterruptedException {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.putExtra(GalleryActivity.APP_GALLERY_NAME, gallery);
		intent.putExtra(GalleryActivity.PROFILE_ID_KEY, 1);
		intent.putExtra(GalleryActivity.MODE_KEY, mode);
		ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
		// The first page arrives off the main thread, so without this wait the grid would still
		// have no adapter.
		Wait.until(() -> controller.get().gridview.getAdapter() != null);
		return controller;
	}

	/**
	 * Reads every adapter item in order as a Gift and keeps its picture name, so a test can
	 * compare whole lists.
	 */
	private static List<String> names(GridView grid) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add(((Gift) grid.getAdapter().getItem(i)).getGiftUrl());
		}
		return names;
	}

	@Test
	@Config(qualifiers = "w320dp-h300dp") // three rows show, so the last cell shows only when scrolled to
	public void publicTabListsFirstPageThenAddsTheNextWhenTheLastCellShows() throws Exception {
		GalleryActivity gallery = start("cartoon", "").get();
		// The first page holds 15 pictures, and currentPage starts at 0.
		assertEquals(15, gallery.gridview.getAdapter().getCount());
		assertEquals("gift_1.png", names(gallery.gridview).get(0));

		// Selecting index 14 brings the last cell into view on this short screen, which makes the
		// activity fetch page 1: two more pictures, 17 in all.
		gallery.gridview.setSelection(14);
		Wait.until(() -> gallery.gridview.getAdapter().getCount() == 17);
		assertEquals("gift_17.png", names(gallery.gridview).get(16));
		assertEquals(1, gallery.currentPage);
	}

	@Test
	@Config(qualifiers = "w320dp-h300dp")
	public void aTapWhileTheTabReloadsPicksFromTheGridShown() throws Exception {
		GalleryActivity gallery = start("cartoon", "getImage").get();
		// The grid has to hold the second page, so that position 16 exists only in the grid shown
		// before the reload.
		gallery.gridview.setSelection(14);
		Wait.until(() -> gallery.gridview.getAdapter().getCount() == 17);

		// the reload starts again at page 0; its grid is attached only when the main looper runs
		gallery.findViewById(R.id.gallery_toolbar_button_1).performClick();
		// Polls with plain 5 ms sleeps and a 10 second limit until the reload has reset
		// currentPage.
		long end = System.currentTimeMillis() + 10000;
		while (gallery.currentPage != 0) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		// Closes the dialog the reload shows, so the tap reaches the grid.
		ShadowDialog.getLatestDialog().cancel();
		// Position 16 is gift_17, which exists only in the grid still shown, not in the reloaded
		// first page of 15.
		gallery.gridview.performItemClick(null, 16, 16);
		assertEquals(Constants.giftUrl + "gift_17.png", shadowOf(gallery).getResultIntent().getStringExtra("normalGiftUrl"));
	}

	@Test
	public void myTabListsUploadedThenReceivedPictures() throws Exception {
		GalleryActivity gallery = start("cartoon", "").get();
		// Keeps the old adapter, because switching tabs installs a new adapter object, and that is
		// what the wait looks for.
		Object publicAdapter = gallery.gridview.getAdapter();
		gallery.findViewById(R.id.gallery_toolbar_button_2).performClick();
		Wait.until(() -> gallery.gridview.getAdapter() != publicAdapter);

		// profile 1's own pictures in "cartoon", then gift_8, which profile 3 sent it
		assertEquals(List.of("gift_3.png", "gift_6.png", "gift_9.png", "gift_12.png", "gift_15.png", "gift_8.png"), names(gallery.gridview));
	}

	@Test
	public void anUnreachableServerLeavesBothTabsEmpty() throws Exception {
		// Stopping the server makes every request fail, so both tabs must end with an adapter of
		// zero items rather than no adapter.
		StubServer.stop();
		try {
			GalleryActivity gallery = start("cartoon", "").get();
			Object publicAdapter = gallery.gridview.getAdapter();
			assertEquals(0, gallery.gridview.getAdapter().getCount());
			gallery.findViewById(R.id.gallery_toolbar_button_2).performClick();
			Wait.until(() -> gallery.gridview.getAdapter() != publicAdapter);
			assertEquals(0, gallery.gridview.getAdapter().getCount());
		} finally {
			// Restarts the server even when an assertion fails, because the class rule's server
			// serves the tests that follow.
			StubServer.start();
		}
	}

	@Test
	public void thumbnailsShowAndARebindDoesNotFetchThemAgain() throws Exception {
		GalleryActivity gallery = start("animals", "").get();
		// Waits for three cells and for the first cell's thumbnail to be set as its background.
		Wait.until(() -> gallery.gridview.getChildCount() == 3 && gallery.gridview.getChildAt(0).findViewById(R.id.gift_image).getBackground() != null);
		Drawable thumb = gallery.gridview.getChildAt(0).findViewById(R.id.gift_image).getBackground();
		// Width 100 is the thumbnail size, not the full picture.
		assertEquals(100, ((BitmapDrawable) thumb).getBitmap().getWidth());

		// Rebinding every cell must reuse the same Drawable instance, which shows the thumbnail
		// came from a cache and was not downloaded and decoded again.
		gallery.gridview.invalidateViews();
		Wait.until(() -> !gallery.gridview.isLayoutRequested());
		assertSame(thumb, gallery.gridview.getChildAt(0).findViewById(R.id.gift_image).getBackground());
	}

	@Test
	public void getImagePickReturnsPictureAndThumbnailUrls() throws Exception {
		GalleryActivity gallery = start("animals", "getImage").get();
		// Position 1 in "animals" is gift_19; the thumbnail URL adds "_100" before the extension,
		// and both carry the Constants.giftUrl prefix.
		gallery.gridview.performItemClick(null, 1, 1);

		Intent result = shadowOf(gallery).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		assertEquals(Constants.giftUrl + "gift_19.png", result.getStringExtra("normalGiftUrl"));
		assertEquals(Constants.giftUrl + "gift_19_100.png", result.getStringExtra("thumbGiftUrl"));
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void pickDownloadsIntoTmpAndOpensExportScreenButRefusesNameLeadingOutside() throws Exception {
		// Two pictures in gallery "outside": one whose name climbs out of the folder with "../",
		// and one plain one.
		GalleryStub.PICTURES.add(new GalleryStub.Picture("../picked.png", 2, "outside", 0, 0xff0000));
		GalleryStub.PICTURES.add(new GalleryStub.Picture("picked.png", 1, "outside", 0, 0x00ff00));
		try {
			GalleryActivity gallery = start("outside", "").get();
			// Both positions are tapped, but only the plain name may lead to an export screen.
			gallery.gridview.performItemClick(null, 0, 0);
			gallery.gridview.performItemClick(null, 1, 1);
			// the picture is fetched off the UI thread: the export screen starts after the tap returns
			assertNull(shadowOf(gallery).getNextStartedActivity());
			// peek leaves the intent queued for the get on the next line.
			Wait.until(() -> shadowOf(gallery).peekNextStartedActivity() != null);
			Intent export = shadowOf(gallery).getNextStartedActivity();
			// A second started activity would mean the "../" name had been accepted too.
			assertNull(shadowOf(gallery).getNextStartedActivity());
			// "../picked.png" taken from PlayGameSite/.tmp would land in PlayGameSite, so that
			// file must not exist.
			assertFalse(FileUtils.getFileFromSdCard("PlayGameSite", "picked.png").exists());
			assertEquals("com.taldetor.android.ui.share.SaveExportActivity", export.getComponent().getClassName());
			File file = FileUtils.getFileFromSdCard("PlayGameSite/.tmp", "picked.png");
			// The export screen gets the downloaded file in .tmp as its data URI.
			assertEquals(file.getAbsolutePath(), export.getData().getPath());
			byte[] png = Files.readAllBytes(file.toPath());
			// A width of 240 shows the full picture was saved, not the 100-wide thumbnail.
			assertEquals(240, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
			assertFalse(Robolectric.buildActivity(SaveExportActivity.class, export).setup().get().isFinishing());
		} finally {
			// Removing by gallery drops both added pictures, so "outside" is empty again for later
			// tests.
			GalleryStub.PICTURES.removeIf(p -> p.gallery.equals("outside"));
		}
	}

	@Test
	public void leavingTheScreenEmptiesTmp() throws Exception {
		// Puts a leftover file into .tmp before the screen opens, so the test shows that existing
		// files are removed too.
		File tmp = FileUtils.getFileFromSdCard("PlayGameSite", ".tmp");
		tmp.mkdirs();
		new FileOutputStream(new File(tmp, "left.png")).close();

		ActivityController<GalleryActivity> controller = start("animals", "");
		// Back must finish the screen; the test then drives pause, stop and destroy by hand.
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		// listFiles must find the folder still there and empty; a removed folder would give null
		// here.
		assertEquals(0, tmp.listFiles().length);
	}
}
