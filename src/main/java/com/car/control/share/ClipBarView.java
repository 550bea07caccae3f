/*
 * A trim bar that draws a frame between two handles, shades the parts outside them and shows a red
 * progress line. Both handles can be dragged. Each drag keeps the selected width between minGap
 * and maxGap pixels, which setTimeLength derives from 3000 and 30000 units of totalTime, and the
 * range is reported as times through ClipBarTimeRangeListener. Handle sizes are set from dp on the
 * first draw with a non-zero size, so setTimeLength and setProgressTime only take effect after
 * that draw.
 */
package com.car.control.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ClipBarView extends View implements View.OnTouchListener {
	interface ClipBarTimeRangeListener {
		public void onLeftReleased();
		public void onRightReleased();
		public void onRangeChanged(long min, long max);
	}
	
	/**
	 * Pixel sizes, 0 until the first onDraw with a non-zero size, which is what the guards in
	 * setProgressTime and setTimeLength test.
	 */
	private int handleWidth = 0;
	private int barThickness  = 0;
	private int progressWidth= 0;

	private Paint paint;
	private int progressX = 0;
	/**
	 * Inner edges of the two handles. Drags keep both between handleWidth and width minus
	 * handleWidth, which is also the span that notifyRangeChanged maps to time.
	 */
	private int leftX = 0;
	private int rightX = 0;

	private boolean draggingLeft = false;
	private boolean draggingRight = false;
	/**
	 * While this is 0, moves are ignored, and gaps stay 0.
	 */
	private long totalTime = 0;
	private int lastX;
	private int maxGap = 0;
	private int minGap = 0;
	private ClipBarTimeRangeListener listener;

	public ClipBarView(Context context) {
		super(context);
		init();
	}

	public ClipBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClipBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		setOnTouchListener(this);
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int wh = getWidth();
		final int ht = getHeight();
		if (wh != 0 && ht != 0) {
			if (handleWidth == 0 && barThickness == 0) {
				handleWidth = dpToPx(getContext(), 10.0f);
				barThickness  = dpToPx(getContext(), 2.0f);
				progressWidth = dpToPx(getContext(), 2.0f);
			}
			if (leftX == 0 && rightX == 0) { // init once
				leftX = handleWidth;
				rightX = wh - leftX;
			}

			paint.setColor(0xFFFFE400); // FF: 255=full opaque
			canvas.drawRect(new Rect(leftX-handleWidth, 0, leftX, ht), paint);
			// The top and bottom strips span from the outer side of one handle to the outer side
			// of the other, framing the selection.
			canvas.drawRect(new Rect(leftX-handleWidth, 0, rightX+handleWidth, barThickness), paint); // top
			canvas.drawRect(new Rect(rightX, 0, rightX+handleWidth, ht), paint);
			canvas.drawRect(new Rect(leftX-handleWidth, ht-barThickness, rightX+handleWidth, ht), paint); // bot

			paint.setColor(Color.RED);
			canvas.drawRect(new Rect(progressX, barThickness, progressX+progressWidth, ht-barThickness), paint); // progress

			// Shading is drawn only when a handle has moved in from its end, so that the area
			// outside it has non-zero width.
			if (leftX > handleWidth) {
			paint.setColor(0x9F000000);
				canvas.drawRect(new Rect(0, 0, leftX-handleWidth, ht), paint);
			}
			if (rightX < wh-handleWidth) {
			paint.setColor(0x9F000000);
				canvas.drawRect(new Rect(rightX+handleWidth, 0, wh, ht), paint);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The left handle is tested first, so where the enlarged hit areas overlap, such as
			// when the handles are close, the left one is dragged.
			if (isLeftHandleHit((int) event.getX(), (int) event.getY())) {
				draggingLeft = true;
			} else if (isRightHandleHit((int) event.getX(), (int) event.getY())) {
				draggingRight = true;
			}

			// Set on every down so that the first move's delta starts from this touch.
			lastX = (int) event.getX();
			Log.i("CarSvc_ClipBarView", "mDownLeft = " + draggingLeft);
			Log.i("CarSvc_ClipBarView", "mDownRight = " + draggingRight);
			break;
		case MotionEvent.ACTION_MOVE:
			if (totalTime == 0) break;

			if (draggingLeft) {
				int mvw = (int) event.getX() - lastX;
				leftX += mvw;
				// leftX stays between handleWidth and width minus minGap minus handleWidth, so a
				// minGap-wide range still fits to its right.
				if (leftX < handleWidth) {
					leftX = handleWidth;
				}
				if (leftX > this.getWidth()-minGap-handleWidth) {
					leftX = this.getWidth()-minGap-handleWidth;
				}
				// The right edge is pulled or pushed to keep the gap within limits. With maxGap
				// 300, leftX 10 and rightX 310, dragging leftX to 5 is clamped to 10, and dragging
				// it left from a gap of 290 to 320 sets rightX to leftX + 300.
				if (rightX-leftX > maxGap) {
					rightX = leftX+maxGap;
				} else if (rightX-leftX < minGap) {
					rightX = leftX+minGap;
				}
				notifyRangeChanged();
				invalidate();
			} else if (draggingRight) {
				int mvw = (int) event.getX() - lastX;
				rightX += mvw;
				// rightX stays between minGap plus handleWidth and width minus handleWidth.
				// Because maxGap is at most the track width, moving leftX to keep the gap never
				// takes it below handleWidth.
				if (rightX > this.getWidth()-handleWidth) {
					rightX = this.getWidth()-handleWidth;
				}
				if (rightX < minGap+handleWidth) {
					rightX = minGap+handleWidth;
				}
				if (rightX-leftX > maxGap) {
					leftX = rightX-maxGap;
				} else if (rightX-leftX < minGap) {
					leftX = rightX-minGap;
				}
				notifyRangeChanged();
				invalidate();
			}
			lastX = (int) event.getX();
			break;
		// Cancel is treated like up, so the release callback still fires and both drag flags are
		// cleared.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (draggingLeft) {
				if (null != listener) 
					listener.onLeftReleased();
			} else if (draggingRight) {
				if (null != listener) 
					listener.onRightReleased();
			}
			draggingLeft = false;
			draggingRight = false;
			break;
		}
		// Consuming the down event keeps the move and up events of the gesture coming to this
		// view.
		return true;
	}

	public void setOnTimeChangeListener(ClipBarTimeRangeListener l) {
		listener = l;
	}

	public void setProgressTime(long mSec) {
		if (handleWidth != 0 && barThickness != 0) {
			// With width 620, handleWidth 10, progressWidth 2, totalTime 60000 and mSec 15000, the
			// left edge is 598 * 0.25 = 149, plus 10, giving 159.
			progressX = (int) ((getWidth() - 2*handleWidth-progressWidth)*mSec*1.0f/totalTime)+handleWidth;
		}
		invalidate();
	}

	public void setTimeLength(long mSec) {
		totalTime = mSec;
		if (handleWidth != 0 && barThickness != 0) {
			int maxWidth = getWidth() - 2*handleWidth;
			// Spans of 30000 and 3000 units are converted to pixels. With maxWidth 600 and
			// totalTime 60000, maxGap is 300 and minGap 30. With totalTime 20000, maxGap would be
			// 900 and is clamped to 600.
			maxGap = (int) ((maxWidth*30000L)*1.0f/totalTime);
			minGap = (int) ((maxWidth*3000L)*1.0f/totalTime);
			if (maxGap > maxWidth) {
				maxGap = maxWidth;
			}
			if (minGap > maxWidth) {
				minGap = maxWidth;
			}
			// Resets the selection to the first maxGap pixels and reports it at once.
			leftX = handleWidth;
			rightX = leftX + maxGap;
			notifyRangeChanged();
			invalidate();
		}
	}

	private boolean isLeftHandleHit(int x, int y) {
		return isInRect(new Rect(leftX-handleWidth, 0, leftX, this.getHeight()), x, y);
	}

	private boolean isRightHandleHit(int x, int y) {
		return isInRect(new Rect(rightX, 0, rightX+handleWidth, this.getHeight()), x, y);
	}

	/**
	 * Enlarged by handleWidth on every side, so the touch area is three handle widths wide.
	 */
	private boolean isInRect(Rect hitRect, int x, int y) {
		if (x >= hitRect.left-handleWidth && x <= hitRect.right+handleWidth
		 && y >= hitRect.top-handleWidth  && y <= hitRect.bottom+handleWidth) {
			return true;
		}
		return false;
	}

	private void notifyRangeChanged() {
		final int wh = getWidth();
		// With width 620, handleWidth 10 and totalTime 60000, leftX 10 gives 0 and rightX 310
		// gives 300 * 60000 / 600 = 30000.
		long minTime = (long) ((leftX-handleWidth)*totalTime*1.0f/(wh-2*handleWidth));
		long maxTime = (long) ((rightX-handleWidth)*totalTime*1.0f/(wh-2*handleWidth));
		if (null != listener) {
			listener.onRangeChanged(minTime, maxTime);
		}
	}

}
