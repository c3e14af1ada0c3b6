/*
 * Robolectric tests start the colouring activity through ColoringRun helpers and drive it by
 * clicks, grid item clicks, menu calls and Back key events. They then check visibility, selected
 * colours, started intents and whether the activity finishes. One server rule serves every test.
 * The promo tests wait for PromoManager to hold a valid list, and one test edits the shared
 * PromoStub.APPS list and restores it in finally so that later tests see the full list.
 */
package com.bramerel.color.cartoon;

import static com.bramerel.color.cartoon.ColoringRun.SVG_05;
import static com.bramerel.color.cartoon.ColoringRun.grid;
import static com.bramerel.color.cartoon.ColoringRun.pickTemplate;
import static com.bramerel.color.cartoon.ColoringRun.start;
import static com.bramerel.color.cartoon.ColoringRun.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.taldetor.android.Wait;
import com.taldetor.android.promo.PromoActivity;
import com.taldetor.android.promo.PromoManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.PromoStub;
import stubs.StubServerRule;

/**
 * The colouring screen's menus, grids and Back key, with the stand-in server up for the promo
 * list.
 */
@RunWith(RobolectricTestRunner.class)
public class ColoringMenuTest {

	/**
	 * As a JUnit ClassRule the server starts once before the first test and stops after the last,
	 * so all tests share one instance.
	 */
	@ClassRule
	public static StubServerRule server = new StubServerRule();

	/**
	 * A single key-down event is sent, and the assertions after each call show that the activity
	 * reacts to it.
	 */
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void topBarAndPalettePicksSelectTheColourAndThePalettePickEntersTheRing() {
		ColoringActivity activity = start();
		ColoringView view = view(activity);
		GridView top = grid(activity, R.id.top_menu_layout);

		// Clicking position 0 with a null view calls the grid's item listener directly; the first
		// colour's value comes from getColorValue of the c_01a6e8 drawable.
		top.performItemClick(null, 0, 0);
		assertEquals(activity.getColorValue(R.drawable.c_01a6e8), (int) view.getSelectedColor());

		activity.findViewById(R.id.menu_top_colorpicker).performClick();
		View picker = activity.findViewById(R.id.colorpicker_layout);
		assertEquals(View.VISIBLE, picker.getVisibility());
		GridView palette = grid(activity, R.id.colorpicker_layout);
		assertEquals(ColoringView.colorIcons.length, palette.getCount());
		int white = ColoringView.colorIcons.length - 1;	// c_ffffff, not yet in the top bar
		// A palette pick both selects the colour and hides the picker, and the ring's selected
		// slot then holds the white drawable id.
		palette.performItemClick(null, white, white);
		assertEquals(Color.WHITE, (int) view.getSelectedColor());
		assertEquals(View.GONE, picker.getVisibility());
		ColoringActivity.ImageAdapter ring = (ColoringActivity.ImageAdapter) top.getAdapter();
		assertEquals(R.drawable.c_ffffff, ring.getItem(ring.selectedPos));

		activity.findViewById(R.id.menu_top_colorpicker).performClick();
		// With the picker open, Back closes only the picker and leaves the activity running.
		back(activity);
		assertEquals(View.GONE, picker.getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void templatesGridShowsTheDrawingsAndLoadsThePickedOne() throws Exception {
		ColoringActivity activity = start();
		activity.findViewById(R.id.menu_temples_btn).performClick();
		View templates = activity.findViewById(R.id.templates_layout);
		assertEquals(View.VISIBLE, templates.getVisibility());
		// The templates grid is expected to list 31 drawings.
		assertEquals(31, grid(activity, R.id.templates_layout).getCount());
		back(activity);
		assertEquals(View.GONE, templates.getVisibility());

		// After SVG_05 is loaded, the drawing holds 5 shapes and the stored recent image is
		// expected to be 4.
		ColoringView view = pickTemplate(activity, SVG_05);
		assertEquals(View.GONE, templates.getVisibility());
		assertEquals(5, view.svgBean.getShapes().size());
		assertEquals(4, ColoringContext.getContext().getRecentImage().intValue());
	}

	@Test
	public void arrowButtonHidesAndShowsTheBottomPanelWithWorkingButtons() {
		ColoringActivity activity = start();
		View arrow = activity.findViewById(R.id.menu_arrow_btn);
		ViewGroup panel = (ViewGroup) activity.findViewById(R.id.bootom_menu_layout);

		arrow.performClick();
		// The first click empties the bottom panel, and the second puts back exactly one child.
		assertEquals(0, panel.getChildCount());
		arrow.performClick();
		assertEquals(1, panel.getChildCount());
		assertTrue(activity.findViewById(R.id.menu_random_btn).hasOnClickListeners());	// the new panel's buttons are wired again
	}

	@Test
	public void optionsMenuShowsExportMoreNewResetAndEachActs() throws Exception {
		// External storage is reported as mounted before start, so the export path runs with
		// storage available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final ColoringActivity activity = start();
		// Without a title bar the menu key opens the panel; the framework's calls are made here.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// The loop checks the order of the items as well as their titles.
		String[] titles = { "Export", "More", "New", "Reset" };
		assertEquals(titles.length, menu.size());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], menu.getItem(i).getTitle().toString());
		}

		shadowOf(activity).clickMenuItem(ColoringActivity.MENU_MORE);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// More opens a market search whose query is the market_query string.
		assertEquals("market://search?q=" + activity.getString(R.string.market_query), market.getDataString());

		shadowOf(activity).clickMenuItem(ColoringActivity.MENU_NEW);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.templates_layout).getVisibility());
		// Back closes the templates grid that New opened before the next menu item is clicked.
		back(activity);

		shadowOf(activity).clickMenuItem(ColoringActivity.MENU_RESET);
		// Reset only asks first: the latest dialog's title is checked, and no button is pressed.
		assertEquals(activity.getString(R.string.title_reset_confirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		shadowOf(activity).clickMenuItem(ColoringActivity.MENU_EXPORT);
		final Intent[] export = new Intent[1];
		// Export starts its activity asynchronously, so the test polls for a started intent; the
		// one-slot array lets the lambda store it.
		Wait.until(() -> (export[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals("com.taldetor.android.ui.share.SaveExportActivity", export[0].getComponent().getClassName());
	}

	@Test
	public void backClosesTheGridThenOpensThePromo() throws Exception {
		ColoringActivity activity = start();
		// The promo list is fetched in the background, and Back opens the promo only once that
		// list is valid.
		Wait.until(() -> PromoManager.getContext().isJSONValid());

		activity.findViewById(R.id.menu_temples_btn).performClick();
		back(activity);
		// The first Back only closes the grid and starts nothing; the second opens the promo for a
		// result without finishing.
		assertNull(shadowOf(activity).getNextStartedActivity());
		back(activity);
		IntentForResult promo = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PromoActivity.class.getName(), promo.intent.getComponent().getClassName());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backWithoutAPromoListFinishes() {
		// The server promotes only this app itself, which the client drops: no valid list.
		List<PromoStub.App> seeded = new ArrayList<PromoStub.App>(PromoStub.APPS);
		// The shared list is copied first so that finally can put it back whatever the assertions
		// do.
		PromoStub.APPS.removeIf(app -> !app.pkg.equals("com.bramerel.color.cartoon"));
		try {
			ColoringActivity activity = start();
			back(activity);
			// With no valid promo list, Back finishes the activity and starts nothing.
			assertTrue(activity.isFinishing());
			assertNull(shadowOf(activity).getNextStartedActivity());
		} finally {
			PromoStub.APPS.clear();
			PromoStub.APPS.addAll(seeded);
		}
	}
}
