/*
 * Shows one SVG coloring picture from the app's assets and recolors its shapes on touch. init
 * loads the picture chosen by the shared recent-image index and computes a fit-to-screen scale,
 * and setDefaultZoom centers it and builds its paths. zoomIn and zoomOut change the scale in fixed
 * steps and rebuild the paths through setImageData. Touches pass from onTouchEvent to
 * handleColorEvent, which, by touchMode, colors on release, moves a handle bitmap and colors under
 * it, or drags the picture. Hit testing runs in a task posted to the handler and falls back to
 * painting the background, and drawCanvas renders the picture at base scale into a bitmap.
 */
package com.bramerel.color.cartoon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Region;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.taldetor.android.ColoringUtils;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.svg.SvgUtil;
import com.taldetor.android.svg.shape.NodeBean;
import com.taldetor.android.svg.shape.SvgBean;
import com.taldetor.android.svg.shape.SvgShape;
import com.taldetor.android.svg.shape.SvgShapeType;
import com.taldetor.android.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ColoringView extends View {

	/**
	 * Static, so it applies to every instance: when false, onTouchEvent returns false and ignores
	 * all touches.
	 */
	public static boolean touchEnabled = true;

	/**
	 * Values that touchMode takes; handleColorEvent switches on them.
	 */
	public final int HAND_MODE = 0;
	public final int TOOL_MODE = 1;
	public final int DRAG_MODE = 2;
	public int touchMode = HAND_MODE;

	/**
	 * Filled from display metrics in init and shared by all instances.
	 */
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Picture size at canvasScale, set in init; drawCanvas also uses it as the size of its output
	 * bitmap.
	 */
	public static int imageWidth;
	public static int imageHeight;

	/**
	 * Color applied by taps and handle releases, replaced through setColor.
	 */
	private Integer selectedColor = Color.GREEN;
	private Integer selectedPosition = -1;

	/**
	 * Coloring inside the picture happens only when a handler is set, because the hit test is
	 * posted to it.
	 */
	private Handler handler = null;
	private Bitmap handleBitmap = null;
	private boolean isDrawHandle = false;
	/**
	 * Offset from the finger to the handle at touch down, kept during moves so the handle does not
	 * jump under the finger.
	 */
	private float handleOffsetX = 0;
	private float handleOffsetY = 0;
	private float handleX = 0;
	private float handleY = 0;
	/**
	 * Fit-to-screen scale from init; it is the base that every zoom step adds to.
	 */
	public float canvasScale = 1;
	private int bgColor = Color.WHITE;

	/**
	 * Absolute scale, equal to canvasScale + zoomStep * zoomFactor; for example, canvasScale 0.5
	 * at step 2 gives 0.5 + 2 * 0.25 = 1.0.
	 */
	public float currentZoom = 1f;
	private float zoomFactor = 0.25f;
	/**
	 * Reset by setDefaultZoom to 6 plus canvasScale, and used in zoomIn only as a bound on the
	 * step count.
	 */
	private float maxZoom = 6f;

	private int zoomStep = 0;

	/**
	 * Screen position of the picture's top-left corner in pixels; setImageData shifts it on zoom.
	 */
	private int left = 0;
	private int top = 0;

	public static int[] imagesIcons = { R.drawable.i_image_01,
			R.drawable.i_image_02, R.drawable.i_image_03, R.drawable.i_image_04,
			R.drawable.i_image_05, R.drawable.i_image_06, R.drawable.i_image_07, R.drawable.i_image_08,
			R.drawable.i_image_09, R.drawable.i_image_10, R.drawable.i_image_11,
			R.drawable.i_image_12, R.drawable.i_image_13, R.drawable.i_image_14,
			R.drawable.i_image_15, R.drawable.i_image_16, R.drawable.i_image_17,
			R.drawable.i_image_18, R.drawable.i_image_19, R.drawable.i_image_20,
			R.drawable.i_image_21, R.drawable.i_image_22, R.drawable.i_image_23,
			R.drawable.i_image_24, R.drawable.i_image_25, R.drawable.i_image_26,
			R.drawable.i_image_27, R.drawable.i_image_28, R.drawable.i_image_29,
			R.drawable.i_image_30, R.drawable.i_image_31, };

	/**
	 * Palette drawable ids; randomFillColor picks entries by index and turns each into a color
	 * value through appContext.getColorValue.
	 */
	public static int[] colorIcons = { R.drawable.c_01a1c1, R.drawable.c_01a6e8,
			R.drawable.c_2e1c85, R.drawable.c_03a02f, R.drawable.c_4fa924, R.drawable.c_7d0c82,
			R.drawable.c_009a7c, R.drawable.c_009a67, R.drawable.c_009d94, R.drawable.c_029ea8,
			R.drawable.c_0069b6, R.drawable.c_76b319, R.drawable.c_0156a4, R.drawable.c_0178c2,
			R.drawable.c_0197de, R.drawable.c_009736, R.drawable.c_014798, R.drawable.c_20338f,
			R.drawable.c_501983, R.drawable.c_671383, R.drawable.c_920082, R.drawable.c_aa0084,
			R.drawable.c_b5cb02, R.drawable.c_be0081, R.drawable.c_d3d602, R.drawable.c_e40081,
			R.drawable.c_e63901, R.drawable.c_e65900, R.drawable.c_ec7200, R.drawable.c_f4a601,
			R.drawable.c_f18d01, R.drawable.c_fbc100, R.drawable.c_fdd802, R.drawable.c_feec02,
			R.drawable.c_3a221e, R.drawable.c_8c4433, R.drawable.c_923e18, R.drawable.c_39211d,
			R.drawable.c_82562a, R.drawable.c_391115, R.drawable.c_663527, R.drawable.c_946426,
			R.drawable.c_00abb3, R.drawable.c_00ad64, R.drawable.c_02b0c8, R.drawable.c_4cb0ee,
			R.drawable.c_5ccc9c, R.drawable.c_06bc67, R.drawable.c_6f2f9d, R.drawable.c_7a1600,
			R.drawable.c_7d7d7d, R.drawable.c_8ad7e9, R.drawable.c_019be1, R.drawable.c_027ec8,
			R.drawable.c_46cde3, R.drawable.c_89c6f2, R.drawable.c_91d8ba, R.drawable.c_99d537,
			R.drawable.c_904fab, R.drawable.c_464646, R.drawable.c_a13b20, R.drawable.c_a778be,
			R.drawable.c_acacac, R.drawable.c_afdd46, R.drawable.c_c0a5d2, R.drawable.c_c1e27a,
			R.drawable.c_c5edf9, R.drawable.c_c9e0f2, R.drawable.c_c52098, R.drawable.c_cce6dd,
			R.drawable.c_ce489f, R.drawable.c_d2eca5, R.drawable.c_d7d7d7, R.drawable.c_d57bb8,
			R.drawable.c_dbcee8, R.drawable.c_dd6f4e, R.drawable.c_dfa6cf, R.drawable.c_e3f0d4,
			R.drawable.c_f0d3e9, R.drawable.c_f4d2e2, R.drawable.c_f8a4c6, R.drawable.c_f9a5a5,
			R.drawable.c_f87bb3, R.drawable.c_f91c21, R.drawable.c_f94a47, R.drawable.c_f7479c,
			R.drawable.c_faf6d1, R.drawable.c_fb1496, R.drawable.c_fcb01c, R.drawable.c_fcf5a7,
			R.drawable.c_fdd8a4, R.drawable.c_fdf27f, R.drawable.c_fdf44d, R.drawable.c_fecd7e,
			R.drawable.c_fee9d4, R.drawable.c_ff786e, R.drawable.c_ffa580, R.drawable.c_ffc052,
			R.drawable.c_ffcfd2, R.drawable.c_ffdeb5, R.drawable.c_ffe826, R.drawable.c_ffffff };

	private ColoringContext coloringContext;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Both constructors cast the context to ColoringActivity, so the view must be hosted by that
	 * activity.
	 */
	public ColoringView(Context context) {
		super(context);

		appContext = (ColoringActivity) context;

		init();
	}

	public ColoringView(Context context, AttributeSet attrs) {
		super(context, attrs);

		appContext = (ColoringActivity) context;

		init();
	}

	/**
	 * Determines whether this view will attempt to handle multi touch events
	 */
	protected boolean multiTouchEnabled = true;

	private ColoringActivity appContext;

	public boolean isMultiTouchEnabled() {
		return multiTouchEnabled;
	}

	public void setMultiTouchEnabled(boolean multiTouchEnabled) {
		this.multiTouchEnabled = multiTouchEnabled;
	}

	/**
	 * Loads the asset named SVG_PREFIX plus the two-digit index and fits it to the screen. For
	 * example, on a 1080x1920 screen, a 540x1200 SVG gets min(2.0, 1.6) = 1.6, so the image is
	 * 864x1920.
	 */
	public void init() {
		screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

		// Recycles any earlier handle bitmap so that initHandle decodes a fresh one when reset
		// calls init again.
		destroyBitmap(handleBitmap);
		initHandle();

		// The handle starts at the screen center until a touch moves it.
		handleX = screenWidth / 2;
		handleY = screenHeight / 2;

		coloringContext = ColoringContext.getContext();

		try {
			final String itemName = SVG_PREFIX
					+ getIndex(coloringContext.getRecentImage());

			InputStream is = appContext.getApplicationContext().getAssets()
					.open(itemName);

			svgBean = SvgUtil.createNewSvgItem(appContext.getApplicationContext(),
					itemName, is);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 1. calculate a canvas scale
		canvasScale = Math.min(
				(float) SinContext.getContext(null).getScreenWidth()
						/ svgBean.getOriginalWidth(),
				(float) SinContext.getContext(null).getScreenHeight()
						/ svgBean.getOriginalHeight());

		// 2. calculate image width/ height based on canvas scale
		imageWidth = (int) (svgBean.getOriginalWidth() * canvasScale);
		imageHeight = (int) (svgBean.getOriginalHeight() * canvasScale);

		setDefaultZoom();

		bgColor = Color.WHITE;
		setBackgroundColor(bgColor);
	}

	/**
	 * Turns the zero-based image index into a one-based name part padded to two digits: 4 gives
	 * "05" and 11 gives "12"; from 99 up, the result has three digits.
	 */
	public String getIndex(int index) {
		int i = index + 1;
		return i < 10 ? ("0" + String.valueOf(i)) : String.valueOf(i);
	}

	protected final String SVG_PREFIX = "svg_";

	/**
	 * The handle is drawn after restore, so it sits on top of the picture and ignores any canvas
	 * state set while drawing the SVG.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// drawing svg.......................
		canvas.save();

		if (svgBean != null) {
			SvgUtil.drawSvg(canvas, svgBean, left, top);
		}

		canvas.restore();

		if (isDrawHandle) {
			drawHandle(canvas, handleX, handleY);
		}
	}

	/**
	 * Puts the view back to the fitted scale, with no zoom steps and no drag offsets, and centers
	 * the picture. For example, a 1080-wide screen with an 864-wide image gives left = 108.
	 */
	private void setDefaultZoom() {
		currentZoom = canvasScale;
		maxZoom = 6f + currentZoom;

		zoomStep = 0;

		mLastTouchX = 0;
		mLastTouchY = 0;

		left = 0;
		top = 0;

		mPosX = 0;
		mPosY = 0;

		svgBean.setCurrentWidth(imageWidth);
		svgBean.setCurrentHeight(imageHeight);

		svgBean.setScaleProportionX(canvasScale);
		svgBean.setScaleProportionY(canvasScale);

		left = (SinContext.getContext(null).getScreenWidth() - imageWidth) / 2;
		top = (SinContext.getContext(null).getScreenHeight() - imageHeight) / 2;

		// Paths are rebuilt after every change of position or scale so that the hit tests in
		// applyColorToImage match what is drawn.
		SvgUtil.initSvgPaths(svgBean, left, top);
	}

	/**
	 * Resizes the picture to currentZoom and keeps its center fixed by moving left and top by half
	 * the size change; for example, a width change from 864 to 1000 moves left by -68.
	 */
	protected void setImageData() {
		int oldWidth = svgBean.getCurrentWidth();
		int oldHeight = svgBean.getCurrentHeight();

		svgBean.setScaleProportionX(currentZoom);
		svgBean.setScaleProportionY(currentZoom);

		svgBean.setCurrentWidth((int) (svgBean.getOriginalWidth() * currentZoom));
		svgBean.setCurrentHeight((int) (svgBean.getOriginalHeight() * currentZoom));

		left = left + (oldWidth - svgBean.getCurrentWidth()) / 2;
		top = top + (oldHeight - svgBean.getCurrentHeight()) / 2;

		SvgUtil.initSvgPaths(svgBean, left, top);
	}

	public void zoomIn() {
		// Limits the step count: with canvasScale 1.6, maxZoom is 7.6, steps grow while step *
		// 0.25 < 6.6, and they stop at step 27 (zoom 8.35).
		if (zoomStep * zoomFactor < (maxZoom - 1)) {
			zoomStep++;

			currentZoom = canvasScale + zoomStep * zoomFactor;
		}

		// Runs even when no step was added; the size is then unchanged, so left and top stay where
		// they are.
		setImageData();

		invalidate();
	}

	public void zoomOut() {
		// The step never goes below 0, so the zoom never falls below canvasScale.
		if (zoomStep > 0) {
			if (zoomStep * zoomFactor >= 0) {
				zoomStep--;

				currentZoom = canvasScale + zoomStep * zoomFactor;
			}
		}

		setImageData();

		invalidate();
	}

	/**
	 * On down, these hold the distance from the finger to the picture's up point, so moves shift
	 * the picture without a jump.
	 */
	protected float mLastTouchX;
	protected float mLastTouchY;
	protected SvgBean svgBean;

	/**
	 * Running drag offset that applyColorToImage adds to touch coordinates; a drag 10 pixels right
	 * lowers mPosX by 10.
	 */
	protected float mPosX = 0;
	protected float mPosY = 0;

	/**
	 * Only down and move change state; every other action just redraws.
	 */
	public void drag(MotionEvent event) {

		final float x = event.getX();
		final float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			mLastTouchX = x - svgBean.getUpX();
			mLastTouchY = y - svgBean.getUpY();

			break;
		}

		case MotionEvent.ACTION_MOVE: {

			float oldX = svgBean.getUpX();
			float oldY = svgBean.getUpY();

			float newX = x - mLastTouchX;
			float newY = y - mLastTouchY;

			svgBean.setUpX(newX);
			svgBean.setUpY(newY);

			mPosX += oldX - newX;
			mPosY += oldY - newY;

			break;
		}
		}

		invalidate();
	}

	/**
	 * Gives each shape whose changeable flag is 1 a random palette color, then gives the
	 * background one as well.
	 */
	public void randomFillColor() {
		final ArrayList<SvgShape> shapeList = svgBean
				.getShapes();

		for (SvgShape shape : shapeList) {
			if (shape.getChangeable() == 1) {
				int color = ColoringUtils.getRandom(0,
						colorIcons.length - 1);
				color = appContext.getColorValue(colorIcons[color]);
				shape.getPaint().setColor(color);
			}
		}

		int color = ColoringUtils.getRandom(0, colorIcons.length - 1);

		bgColor = appContext.getColorValue(colorIcons[color]);
		setBackgroundColor(bgColor);

		invalidate();
	}

	/**
	 * Adds the drag offset to the touch point and compares it with the picture's box. For example,
	 * with left 108 and width 864, x = 50 falls outside and colors the background.
	 */
	public void applyColorToImage(float touchX, float touchY) {
		final int w = svgBean.getCurrentWidth();
		final int h = svgBean.getCurrentHeight();
		final int x = (int) (mPosX + touchX);
		final int y = (int) (mPosY + touchY);
		// Touches off the image, where it sits (left, top and the drag offset), paint the
		// background instead of a shape.
		if (x < left || x > left + w || y < top || y > top + h) {
			Log.d(L.LOGTAG,
					"..applyColorToImage..  touch is out of image!!!");

			bgColor = getSelectedColor();
			setBackgroundColor(bgColor);

			return;
		}

		// The thread only posts the hit test to the handler and then calls Utils.dumpMemory; the
		// shapes are read and changed inside the posted task.
		new Thread() {
			public void run() {
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							Integer color = getSelectedColor();

							if (color != null) {
								int coloredPathCount = 0;

								ArrayList<SvgShape> shapeList = svgBean.getShapes();

								for (SvgShape shape : shapeList) {

									// Only PATH shapes are tested, and a path already in the
									// selected color is skipped before its test; tapping it again
									// counts no hit for it, so unless another path holds the
									// point, the background is painted.
									if (shape.getType() == SvgShapeType.PATH) {
										NodeBean nodeBean = (NodeBean) shape;

										if (nodeBean.getPaint().getColor() == color) {
											continue;
										}

										Path path = nodeBean.getPath();

										if (path != null) {
											// Clipping the path to a one-pixel region leaves it
											// non-empty, and setPath returns true, only when the
											// path covers pixel (x, y).
											Region region = new Region();
											Region clipReg = new Region(x, y, x + 1, y + 1);

											boolean containsPoint = region.setPath(path, clipReg);

											if (containsPoint) {
												// Shapes whose changeable flag is not 1 keep their
												// color but still count as a hit, so tapping them
												// leaves the background alone.
												if (nodeBean.getChangeable() == 1) {
													nodeBean.setFocused(true);
													nodeBean.getPaint().setColor(color);
												}

												++coloredPathCount;
											}
										}
									}
								}

								if (coloredPathCount == 0) {
									bgColor = getSelectedColor();
									setBackgroundColor(bgColor);
								}
							}

							invalidate();
						}
					});
				}

				Utils.dumpMemory();
			}
		}.start();
	}

	//multiTouch support
	public boolean onMultiTouch(MotionEvent e) {
		// Returns false, so every event falls through to handleColorEvent.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!touchEnabled) {
			return false;
		}

		//multiTouch support
		if (multiTouchEnabled) {
			if (onMultiTouch(event)) {
				return true;
			}
		}

		return handleColorEvent(event);
	}

	/**
	 * Returns true in every mode except TOOL_MODE, which returns false for an event outside the
	 * screen.
	 */
	public boolean handleColorEvent(MotionEvent event) {
		boolean touchResult = true;
		switch (touchMode) {
		case HAND_MODE: {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				applyColorToImage(event.getX(), event.getY());
			}

			break;
		}

		case TOOL_MODE: {
			handleX = event.getX();
			// Places the handle half its height above the finger so it stays visible; this runs
			// before the screen check, so it moves even for rejected events.
			handleY = event.getY() - handleBitmap.getHeight() / 2;

			invalidate();

			final float x = event.getX();
			final float y = event.getY();

			if ((x < 0 || x > screenWidth) || (y < 0 || y > screenHeight)) {
				return false;
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_down(x, y);
				break;
			case MotionEvent.ACTION_MOVE:

				touch_move(x, y);
				break;
			case MotionEvent.ACTION_UP:
				touch_up(x, y);

				break;
			}

			invalidate();
			break;
		}

		case DRAG_MODE: {
			drag(event);

			break;
		}
		default: {
			touchResult = true;
			break;
		}
		}

		return touchResult;
	}

	public void touch_down(float x, float y) {
		if (!(x > 0 || x < imageWidth) || !(y > 0 || y < imageHeight)) {
			// out of image
		} else {
			// Shows the handle and records where the finger is relative to it, so touch_move keeps
			// that offset.
			isDrawHandle = true;

			handleOffsetX = x - handleX;
			handleOffsetY = y - handleY;
		}
	}

	public void touch_move(float x, float y) {
		if (isDrawHandle) {
			handleX = x - handleOffsetX;
			handleY = y - handleOffsetY;
		}
	}

	public void touch_up(float x, float y) {
		// Colors the point at the top edge of the drawn handle, because drawHandle centers the
		// bitmap on handleX and handleY.
		isDrawHandle = false;

		applyColorToImage(handleX, handleY - handleBitmap.getHeight() / 2);
	}

	/* Colors logic */
	public void setColor(Integer color) {
		selectedColor = color;
	}

	public Integer getSelectedColor() {
		return selectedColor;
	}

	/**
	 * Returns whether a bitmap was recycled; the caller's reference stays set, so initHandle and
	 * drawHandle also check isRecycled.
	 */
	public boolean destroyBitmap(Bitmap b) {
		if (b != null) {
			b.recycle();

			return true;
		}

		return false;
	}

	public void reset() {
		// Reloads the picture set by the shared recent-image index and clears zoom and drag state.
		init();

		invalidate();
	}

	private void initHandle() {
		if (handleBitmap == null || handleBitmap.isRecycled()) {
			handleBitmap = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.handle);
		}
	}

	private void drawHandle(Canvas canvas, float touchX, float touchY) {
		if (handleBitmap == null || handleBitmap.isRecycled()) {
			initHandle();
		}

		float x = touchX - handleBitmap.getWidth() / 2;
		float y = touchY - handleBitmap.getHeight() / 2;

		canvas.drawBitmap(handleBitmap, x, y, null);
	}

	private Bitmap getViewAsBitmap() {
		// RGB_565 has no alpha channel; drawCanvas fills the bitmap with the background color
		// first.
		return Bitmap.createBitmap(imageWidth, imageHeight,
				Bitmap.Config.RGB_565);
	}

	/**
	 * Switches the picture to canvasScale with a zero up offset, draws it at the origin, then sets
	 * the scale back to currentZoom and restores the saved offset.
	 */
	public Bitmap drawCanvas() {
		Bitmap image = getViewAsBitmap();

		float oldX = svgBean.getUpX();
		float oldY = svgBean.getUpY();

		if (image != null) {
			Canvas c = new Canvas(image);

			c.drawColor(bgColor);

			svgBean.setScaleProportionX(canvasScale);
			svgBean.setScaleProportionY(canvasScale);

			svgBean.setUpX(0);
			svgBean.setUpY(0);

			SvgUtil.drawSvg(c, svgBean, 0, 0);
		}

		svgBean.setScaleProportionX(currentZoom);
		svgBean.setScaleProportionY(currentZoom);

		svgBean.setUpX(oldX);
		svgBean.setUpY(oldY);

		return image;
	}
}
