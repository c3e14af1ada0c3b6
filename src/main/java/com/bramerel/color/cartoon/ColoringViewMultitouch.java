package com.bramerel.color.cartoon;

import android.content.Context;
import android.view.MotionEvent;

/**
 * The ColoringView for devices with multitouch (SDK 5 and up). Two fingers pinch to zoom and move
 * the image together; the events of a single finger go on to ColoringView's colour filling.
 */
public class ColoringViewMultitouch extends ColoringView {

	/**
	 * A pinch zooms one step in (or out) each time the spacing of the fingers has grown (or
	 * shrunk) by this share since the last step.
	 */
	private static final float PINCH_STEP = 0.1f;

	/**
	 * True from a second finger's down to the last finger's up, so that the finger left on the
	 * screen after a pinch does not fill a shape when it is lifted.
	 */
	private boolean multiTouch = false;

	/** True while two fingers are down and move the image. */
	private boolean pinching = false;

	/**
	 * Spacing at the last zoom step, or at the second finger's down. From 200 px, the next zoom in
	 * comes above 220 px and the next zoom out below 180 px, and that spacing becomes the new
	 * base.
	 */
	private float lastSpacing = 0;

	public ColoringViewMultitouch(Context context) {
		super(context);
	}

	@Override
	public boolean onMultiTouch(MotionEvent e) {
		// ACTION_MASK strips the pointer index that pointer actions carry, so POINTER_DOWN and
		// POINTER_UP match for any finger.
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			multiTouch = false;
			pinching = false;
			// A lone finger's down is left to ColoringView.
			return false;

		case MotionEvent.ACTION_POINTER_DOWN:
			multiTouch = true;
			pinching = true;

			lastSpacing = spacing(e);
			// The grab point is the middle of the two fingers, kept relative to the image origin
			// as drag does with one finger.
			mLastTouchX = midX(e) - svgBean.getUpX();
			mLastTouchY = midY(e) - svgBean.getUpY();
			return true;

		case MotionEvent.ACTION_MOVE:
			// getX(1) needs a second pointer; pinching alone does not prove one is still there.
			if (pinching && e.getPointerCount() >= 2) {
				float spacing = spacing(e);
				if (spacing > lastSpacing * (1 + PINCH_STEP)) {
					zoomIn();
					lastSpacing = spacing;
				} else if (spacing < lastSpacing * (1 - PINCH_STEP)) {
					zoomOut();
					lastSpacing = spacing;
				}

				float oldX = svgBean.getUpX();
				float oldY = svgBean.getUpY();

				float newX = midX(e) - mLastTouchX;
				float newY = midY(e) - mLastTouchY;

				svgBean.setUpX(newX);
				svgBean.setUpY(newY);

				// Same bookkeeping as drag: applyColorToImage adds mPosX and mPosY to a touch
				// point to hit-test the moved image.
				mPosX += oldX - newX;
				mPosY += oldY - newY;

				invalidate();
			}
			// After a pinch, the moves of the finger left on the screen are still taken here and
			// do not reach the fill.
			return multiTouch;

		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one finger ends the drag, but multiTouch stays set so the last finger's up
			// is swallowed.
			pinching = false;
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (multiTouch) {
				multiTouch = false;
				pinching = false;
				return true;
			}
			return false;
		}

		return multiTouch;
	}

	/**
	 * The zoom button also turns on the two-finger zoom and drag ("Zoom or Drag using
	 * multi-touch"), which the painting buttons and the colour picks turn off.
	 */
	@Override
	public void zoomIn() {
		super.zoomIn();
		setMultiTouchEnabled(true);
	}

	/**
	 * Only pointers 0 and 1 count; a third finger is ignored.
	 */
	private float spacing(MotionEvent e) {
		float x = e.getX(0) - e.getX(1);
		float y = e.getY(0) - e.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private float midX(MotionEvent e) {
		return (e.getX(0) + e.getX(1)) / 2;
	}

	private float midY(MotionEvent e) {
		return (e.getY(0) + e.getY(1)) / 2;
	}
}
