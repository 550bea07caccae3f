/*
 * Detects a long press on the empty space around the grid's items and reports it to a separate
 * listener. onTouchEvent checks whether the touch falls inside any visible child. A down on blank
 * space marks the view pressed and posts a delayed check. If the view is still pressed when the
 * system long-press timeout ends, the blank-area listener fires.
 */
package com.car.control.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

public class FileGridView extends GridView {

	public FileGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FileGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FileGridView(Context context) {
		super(context);
	}

	private LongPressChecker longPressChecker;

	private void scheduleLongPressCheck() {

		if (longPressChecker == null) {
			longPressChecker = new LongPressChecker();
		}

		// Removing the pending check first stops repeated downs from stacking timers, so only the
		// latest down counts.
		removeCallbacks(longPressChecker);
		postDelayed(longPressChecker, ViewConfiguration.getLongPressTimeout());
	}

	class LongPressChecker implements Runnable {
		public void run() {
			// An up on blank space clears the pressed state before the timeout, which suppresses
			// the long click.
			if (isPressed()) {
				performBlankAreaLongClick();
			}
		}
	}

	public boolean performBlankAreaLongClick() {
		// Returns false when no listener is set, reporting the press as unhandled.
		if (this.blankAreaLongClickListener != null)
			return blankAreaLongClickListener.onLongClick(this);
		else
			return false;

	}

	public boolean onTouchEvent(MotionEvent event) {
		// Raw screen coordinates match the frame that getLocationOnScreen gives for the child
		// bounds.
		int touchX = (int) event.getRawX();
		int touchY = (int) event.getRawY();
		int[] location = new int[2];

		boolean isOnBlankArea = true;

		// A touch that lands on any child item is not on the blank area
		for (int index = 0, count = getChildCount(); index < count; index++) {
			View itemView = getChildAt(index);
			itemView.getLocationOnScreen(location);

			if ((touchX >= location[0]
					&& touchX < location[0] + itemView.getWidth()
					&& touchY >= location[1] && touchY < location[1]
					+ itemView.getHeight())) {
				isOnBlankArea = false;
				break;
			}
		}

		if (!isOnBlankArea) {
			return super.onTouchEvent(event);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (isPressed())
				setPressed(false);

			return true;
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setPressed(true);
			scheduleLongPressCheck();
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	private OnLongClickListener blankAreaLongClickListener;

	public void setOnBlankAreaLongClickListener(
			OnLongClickListener blankAreaLongClickListener) {

		if (!isLongClickable())
			setLongClickable(true);

		this.blankAreaLongClickListener = blankAreaLongClickListener;
	}
}
