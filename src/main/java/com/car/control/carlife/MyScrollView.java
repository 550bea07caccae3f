/*
 * A ScrollView that passes each over-scroll call to one optional listener, set with
 * setOnScrollToBottomListener. It keeps no scroll state of its own.
 */
package com.car.control.carlife;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnScrollToBottomListener {
        public void onScrollToBottom(boolean reachedBottom);
    }
    private OnScrollToBottomListener scrollListener;

    @Override
    protected void onOverScrolled(int scrollX, int scrollY,
                                  boolean clampedX, boolean clampedY) {

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // A scrollY of 0 is the top edge and is ignored, so at a nonzero scrollY a true clampedY
        // means the content hit its bottom limit.
        if (scrollY != 0 && scrollListener != null) {
            scrollListener.onScrollToBottom(clampedY);
        }
    }

    public void setOnScrollToBottomListener(OnScrollToBottomListener listener) {
        scrollListener = listener;
    }
}
