/*
 * Wraps a Scroller and reports each scroll's start and natural end to one listener. startScroll
 * raises onFlingStart at once. onFlingEnd comes from the first computeScrollOffset call that finds
 * the scroll done, so the owner has to keep polling it each frame. forceFinished clears the
 * running flag, so no end callback follows a forced stop.
 */
package com.car.control.browser;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * A Scroller that tells its FlingListener when a scroll starts and when it has run to its end.
 */
public class FlingScroller {
    private final Scroller scroller;
    private FlingListener listener;
    /**
     * Set by startScroll and cleared once the end is reported, so onFlingEnd fires at most once
     * per scroll.
     */
    private boolean running;

    public FlingScroller(Context context, float deceleration) {
        // The deceleration is divided by ten to get the interpolator's factor; for example, 15
        // gives 1.5.
        scroller = new Scroller(context, new DecelerateInterpolator(deceleration / 10f));
    }

    public void setFlingListener(FlingListener l) {
        listener = l;
    }

    public void startScroll(float dx, int startX, float dy, int startY) {
        scroller.startScroll(startX, startY, (int) dx, (int) dy);
        running = true;
        if (listener != null) {
            listener.onFlingStart();
        }
    }

    public boolean computeScrollOffset() {
        boolean more = scroller.computeScrollOffset();
        if (!more && running) {
            running = false;
            if (listener != null) {
                listener.onFlingEnd();
            }
        }
        return more;
    }

    public int getCurrX() {
        return scroller.getCurrX();
    }

    public int getCurrY() {
        return scroller.getCurrY();
    }

    public boolean isFinished() {
        return scroller.isFinished();
    }

    /** stops the scroll; the caller handles its end */
    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
        running = false;
    }
}
