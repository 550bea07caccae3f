/*
 * A vertical line that is dragged or tapped to pick a position across the view's width, reported
 * to ConverSelectListener as a percentage. Every down starts a selection: a touch near the line
 * leaves it in place, and any other touch first moves the line there. Moves shift it by the
 * finger's delta, and up or cancel ends the selection.
 */
package com.car.control.share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ConverSelectView extends View implements View.OnTouchListener {
	interface ConverSelectListener {
		public void onSelectStart();
		public void onSelectEnd();
		public void onProgressChanged(int position); // 0-100
	}
	
	/**
	 * 0 until the first draw with a non-zero size.
	 */
	private int barWidth = 0;

	private Paint paint;
	/**
	 * Left edge of the line in pixels, kept between 0 and width minus barWidth.
	 */
	private int position = 0;

	private boolean dragging = false;
	private int lastX;
	private ConverSelectListener listener;

	public ConverSelectView(Context context) {
		super(context);
		init();
	}

	public ConverSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ConverSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFFFF0000);

		setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int wh = getWidth();
		final int ht = getHeight();
		if (wh != 0 && ht != 0) {
			if (barWidth == 0) {
				barWidth = dpToPx(2.0f);
			}

			canvas.drawRect(new Rect(position, 0, position+barWidth, ht), paint);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The hit area is the line widened by 10 dp on every side, so a touch need not land
			// exactly on the 2 dp line.
			if (isInRect(new Rect(position, 0, position+barWidth, this.getHeight()), (int) event.getX(), (int) event.getY())) {
				dragging = true;
				if (null != listener) {
					listener.onSelectStart();
				}
			} else {
				position = (int) event.getX();
				if (position < 0) position = 0;
				if (position > getWidth()-barWidth) position = getWidth()-barWidth;

				dragging = true;
				if (null != listener) {
					listener.onSelectStart();
					// The usable width excludes the line itself, so the right end gives 100. With
					// width 402 and barWidth 2, position 200 gives 50.
					int percentProgress = (int) (position*1.0f*100/(getWidth()-barWidth));
					listener.onProgressChanged(percentProgress);
				}
				invalidate();
			}
			lastX = (int) event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				// Delta since the previous event, because lastX is updated after every move.
				int mvw = (int) event.getX() - lastX;
				position += mvw;
				if (position < 0) position = 0;
				if (position > getWidth()-barWidth) position = getWidth()-barWidth;

				if (null != listener) {
					int percentProgress = (int) (position*1.0f*100/(getWidth()-barWidth));
					listener.onProgressChanged(percentProgress);
				}
				invalidate();
			}
			lastX = (int) event.getX();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (dragging) {
				if (null != listener) {
					listener.onSelectEnd();
				}
			}
			dragging = false;
			break;
		}
		// Consuming every down keeps the rest of the gesture coming to this view.
		return true;
	}

	public void setOnConverSelectListener(ConverSelectListener l) {
		listener = l;
	}

	private boolean isInRect(Rect hitRect, int x, int y) {
		if (x >= hitRect.left-dpToPx(10.0f) && x <= hitRect.right+dpToPx(10.0f)
		 && y >= hitRect.top-dpToPx(10.0f)  && y <= hitRect.bottom+dpToPx(10.0f)) {
			return true;
		}
		return false;
	}

	private int dpToPx(float dp) {
		final float scale = getContext().getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

}
