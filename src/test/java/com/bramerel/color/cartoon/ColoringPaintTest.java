/*
 * Robolectric tests load the svg_05 template through ColoringRun and read shape and background
 * colours after each painting action. at turns a point of the picture into the float pair that tap
 * takes, and touch sends single events with one or two pointers. Fills are awaited with Wait.until
 * before colours are compared, while the random fill and a background tap after a top-bar pick are
 * asserted at once.
 */
package com.bramerel.color.cartoon;

import static com.bramerel.color.cartoon.ColoringRun.SVG_05;
import static com.bramerel.color.cartoon.ColoringRun.at;
import static com.bramerel.color.cartoon.ColoringRun.background;
import static com.bramerel.color.cartoon.ColoringRun.grid;
import static com.bramerel.color.cartoon.ColoringRun.pickTemplate;
import static com.bramerel.color.cartoon.ColoringRun.shapeColor;
import static com.bramerel.color.cartoon.ColoringRun.start;
import static com.bramerel.color.cartoon.ColoringRun.tap;
import static com.bramerel.color.cartoon.ColoringRun.touch;
import static com.taldetor.android.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The colouring screen's painting jobs, driven through the view's touch events and the menu
 * buttons, on svg_05 from the shipped assets.
 */
@RunWith(RobolectricTestRunner.class)
public class ColoringPaintTest {

	@Test
	public void tapFillsTheShapeUnderItAndOtherwiseTheBackground() throws Exception {
		ColoringActivity activity = start();
		final ColoringView view = pickTemplate(activity, SVG_05);
		final int selected = view.getSelectedColor();

		tap(view, at(view, 160, 300));	// the neck
		// Only shape 2 takes the selected colour, and shape 0 stays white, so the fill reaches
		// just the shape under the finger.
		until(() -> shapeColor(view, 2) == selected);
		assertEquals(Color.WHITE, shapeColor(view, 0));
		tap(view, at(view, 160, 395));	// the ground's bottom strip
		until(() -> shapeColor(view, 3) == selected);

		tap(view, at(view, 30, 200));	// beside the face: no shape
		until(() -> background(view) == selected);
		// A background fill leaves the shapes as they were.
		assertEquals(Color.WHITE, shapeColor(view, 0));

		// After the top bar's first colour is picked, a tap outside the picture sets the
		// background at once, with no wait.
		grid(activity, R.id.top_menu_layout).performItemClick(null, 0, 0);
		tap(view, at(view, 160, 410));	// below the picture
		assertEquals(activity.getColorValue(R.drawable.c_01a6e8), background(view));
	}

	@Test
	public void arrowToolDrawsTheHandleWhereTheFingerGoesAndFillsUnderItsPoint() throws Exception {
		ColoringActivity activity = start();
		final ColoringView view = pickTemplate(activity, SVG_05);
		final int selected = view.getSelectedColor();
		activity.findViewById(R.id.menu_handle_control_btn).performClick();

		// The handle (32x48, its point on top) is drawn above the finger; lifting fills under its point.
		float[] neck = at(view, 160, 300);
		// The finger goes 48 below the neck, the handle's height, so the handle drawn above the
		// finger puts its point on the neck.
		float x = neck[0], y = neck[1] + 48;
		// DOWN starts 60 left and 60 up, so the handle's move to the finger can be seen on screen.
		touch(view, MotionEvent.ACTION_DOWN, x - 60, y - 60);
		touch(view, MotionEvent.ACTION_MOVE, x, y);
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		int handle = BitmapFactory.decodeResource(activity.getResources(), R.drawable.handle).getPixel(16, 24);
		// The handle's centre pixel (16,24) must appear at the finger's x, 24 above it, which is
		// half the handle's height.
		assertEquals(handle, screen.getPixel((int) x, (int) y - 24));
		// The same pixel is absent at the down point's matching place, so the handle followed the
		// move.
		assertNotEquals(handle, screen.getPixel((int) x - 60, (int) y - 84));
		touch(view, MotionEvent.ACTION_UP, x, y);
		until(() -> shapeColor(view, 2) == selected);
	}

	@Test
	public void randomFillColoursEveryShapeAndTheBackgroundFromThePalette() {
		ColoringActivity activity = start();
		ColoringView view = pickTemplate(activity, SVG_05);
		Set<Integer> palette = new HashSet<Integer>();
		for (int icon : ColoringView.colorIcons) {
			palette.add(activity.getColorValue(icon));
		}

		// One click colours every area, checked without waiting.
		activity.findViewById(R.id.menu_random_btn).performClick();

		Set<Integer> used = new HashSet<Integer>();
		// svg_05 has 5 shapes, indexes 0 to 4.
		for (int shape = 0; shape < 5; shape++) {
			assertTrue(palette.contains(shapeColor(view, shape)));
			used.add(shapeColor(view, shape));
		}
		assertTrue(palette.contains(background(view)));
		used.add(background(view));
		// With 6 areas, at least two distinct colours rule out a result where nothing was painted.
		assertTrue("not all left white", used.size() > 1);
	}

	@Test
	public void zoomButtonPinchAndTwoFingerDragWorkAfterAColourIsPicked() throws Exception {
		ColoringActivity activity = start();
		final ColoringView view = pickTemplate(activity, SVG_05);
		grid(activity, R.id.top_menu_layout).performItemClick(null, 0, 0);
		activity.findViewById(R.id.menu_finger_control_btn).performClick();
		// fit is the zoom before any zoom step; each step adds or removes 0.25.
		float fit = view.currentZoom;

		activity.findViewById(R.id.menu_zoomin_btn).performClick();
		assertEquals(fit + 0.25f, view.currentZoom, 0.001f);

		// Fingers 100 apart spread to 150 (a step in), then close to 100 and 80 (a step out each).
		touch(view, MotionEvent.ACTION_DOWN, 110, 200);
		// The second finger goes down as index 1, encoded in the action's pointer-index bits.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 200, 210, 200);
		touch(view, MotionEvent.ACTION_MOVE, 85, 200, 235, 200);
		// Spreading from 100 to 150 apart adds one more step, so fit + 0.25 becomes fit + 0.5.
		assertEquals(fit + 0.5f, view.currentZoom, 0.001f);
		touch(view, MotionEvent.ACTION_MOVE, 110, 200, 210, 200);
		touch(view, MotionEvent.ACTION_MOVE, 120, 200, 200, 200);
		// Closing to 100 and then to 80 removes two steps, so fit + 0.5 - 0.5 returns to fit.
		assertEquals(fit, view.currentZoom, 0.001f);

		// Both fingers move 20 right and 30 down: the picture follows; lifting fills nothing.
		float upX = view.svgBean.getUpX(), upY = view.svgBean.getUpY();
		// Both fingers move from (120,200) and (200,200) to (140,230) and (220,230), a shift of 20
		// across and 30 down.
		touch(view, MotionEvent.ACTION_MOVE, 140, 230, 220, 230);
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 230, 220, 230);
		touch(view, MotionEvent.ACTION_UP, 140, 230);
		assertEquals(upX + 20, view.svgBean.getUpX(), 0.001f);
		assertEquals(upY + 30, view.svgBean.getUpY(), 0.001f);

		// A tap fills the shape that moved under the finger.
		float[] neck = at(view, 160, 300);
		final int selected = view.getSelectedColor();
		// The drag moved the neck 20 right and 30 down in the view, so the tap is shifted by the
		// same amounts.
		tap(view, new float[] { neck[0] + 20, neck[1] + 30 });
		until(() -> shapeColor(view, 2) == selected);
		assertEquals(Color.WHITE, shapeColor(view, 0));
	}

	@Test
	public void resetAsksAndReloadsTheDrawingOnOk() throws Exception {
		ColoringActivity activity = start();
		final ColoringView view = pickTemplate(activity, SVG_05);
		final int selected = view.getSelectedColor();
		tap(view, at(view, 160, 300));
		until(() -> shapeColor(view, 2) == selected);

		activity.findViewById(R.id.menu_reset_btn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.title_reset_confirm), shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();	// OK
		// Running the main looper's queue lets the reload after OK finish before the colour is
		// read.
		ShadowLooper.idleMainLooper();
		// Shape 2, filled before the reset, is white again.
		assertEquals(Color.WHITE, shapeColor(view, 2));
	}
}
