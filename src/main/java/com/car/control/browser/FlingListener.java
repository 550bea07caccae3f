/*
 * Callbacks that FlingScroller makes when a scroll starts and when it runs out.
 */
package com.car.control.browser;

public interface FlingListener {
    void onFlingStart();

    void onFlingEnd();
}
