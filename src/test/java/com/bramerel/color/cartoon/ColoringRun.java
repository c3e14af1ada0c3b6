package com.bramerel.color.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.taldetor.android.SinContext;
import com.taldetor.android.SplashActivity;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app for the tests the way a device does (SplashActivity opens ColoringActivity) and
 * drives the colouring screen through its views.
 */
public final class ColoringRun {

	/** The drawing that pickTemplate(SVG_05) loads: a face (shape 0) with eyes and mouth (1), a neck (2), ground (3), a sun (4). */
	public static final int SVG_05 = 4;

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private ColoringRun() {
	}

	/** Lets the splash time pass; the splash must finish and open the colouring screen. */
	public static ColoringActivity start() {
		// A new process starts with the view's static touch switch on.
		ColoringView.touchEnabled = true;
		// setup() runs the splash through create, start and resume, which schedules its delayed
		// hand-over on the main looper.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Four seconds of looper time must cover the splash delay, or no activity has been started
		// yet and next is null below.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ColoringActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// The colouring screen is built from the splash's own intent, so any extras the splash put
		// there reach it.
		return Robolectric.buildActivity(ColoringActivity.class, next).setup().get();
	}

	public static ColoringView view(ColoringActivity activity) {
		// The drawing view is the first child of the coloringView container.
		return (ColoringView) ((ViewGroup) activity.findViewById(R.id.coloringView)).getChildAt(0);
	}

	/** The grid that the layout with this id holds once it has been opened. */
	public static GridView grid(ColoringActivity activity, int layoutId) {
		return (GridView) ((ViewGroup) activity.findViewById(layoutId)).getChildAt(0);
	}

	/** Loads a drawing through the templates button and grid. */
	public static ColoringView pickTemplate(ColoringActivity activity, int position) {
		activity.findViewById(R.id.menu_temples_btn).performClick();
		// The position doubles as the item id, and the grid's listener gets no item view.
		grid(activity, R.id.templates_layout).performItemClick(null, position, position);
		return view(activity);
	}

	/** The view's point where the drawing's point (x, y) shows at the fit scale. */
	public static float[] at(ColoringView view, float x, float y) {
		// The drawing is centred on the screen. For example, a 480-wide screen and a 400-wide
		// image give left 40, and x 10 at scale 1.5 lands at 40 + 15 = 55.
		int left = (SinContext.getContext().getScreenWidth() - ColoringView.imageWidth) / 2;
		int top = (SinContext.getContext().getScreenHeight() - ColoringView.imageHeight) / 2;
		return new float[] { left + x * view.canvasScale, top + y * view.canvasScale };
	}

	/** Sends a touch event with one point per finger (x, y, x, y, ...). */
	public static void touch(View view, int action, float... xy) {
		// Values come in x, y pairs; an odd last value is dropped. Pointer ids run 0..n-1 in
		// argument order.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta or button state and a precision of
		// 1.
		MotionEvent event = MotionEvent.obtain(now, now, action, n, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		// The view gets the event only for this call; recycle returns it to the pool afterwards.
		event.recycle();
	}

	public static void tap(View view, float[] point) {
		touch(view, MotionEvent.ACTION_DOWN, point);
		touch(view, MotionEvent.ACTION_UP, point);
	}

	public static int shapeColor(ColoringView view, int shape) {
		return view.svgBean.getShapes().get(shape).getPaint().getColor();
	}

	public static int background(ColoringView view) {
		return ((android.graphics.drawable.ColorDrawable) view.getBackground()).getColor();
	}
}
