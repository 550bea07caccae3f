/*
 * A ScrollView that, after the normal handling, reports each scroll-position change to at most one
 * listener, passing itself with the new and old offsets. MessageView uses these reports to detect
 * when the top of the conversation has been reached.
 */
package com.car.control.cloud;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
	private OnScrollListener scrollListener = null;

	public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			scrollListener.onScrolled(this, l, t, oldl, oldt);
		}
	}

	/**
	 * Only one listener is held: a new call replaces the previous one, and null stops the reports.
	 */
	public void setScrollViewListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	public interface OnScrollListener {
		void onScrolled(MyScrollView scrollView, int x, int y, int oldx, int oldy);
	}

}
