/*
 * A button that, once enabled, turns touches into a numbered recording state sent to a listener: a
 * press starts, moves report in or out of range, and a release ends or cancels. Only real changes
 * of state are reported, and every release resets to state 1 without telling the listener. While
 * disabled it acts as a plain button.
 */
package com.car.control.monitor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

public class VoiceRecordImage extends Button {
    // 状态值: 1 初始, 2 开始, 3 移出范围, 4 在范围内, 5 结束, 6 取消/过短
    private int state = 1;
    private boolean recordingStarted = false;
    /**
     * Press time in milliseconds, used to treat a hold of one second or less as too short.
     */
    private long lastPressTime = 0;

    public void reset() {
        this.recordingStarted = false;
        // forceNotify is false here, so the return to state 1 is never reported.
        updateState(1, false);
        lastPressTime = 0;
    }

    public VoiceRecordImage(Context context) {
        this(context, null);
    }

    public VoiceRecordImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean enabled = false;
    StateListener stateListener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled) return super.onTouchEvent(event);

        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        Log.d("CarAssist_VoiceRecordImage", "action=" + action);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastPressTime = System.currentTimeMillis();
                this.recordingStarted = true;
                updateState(2, true);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // 按下不足1秒即抬起，视为过短
                if (System.currentTimeMillis() - lastPressTime <= 1000) {
                    updateState(6, true);
                } else {
                    if (this.recordingStarted) {
                        // A release inside the range (4) or with no move (2) finishes with 5; a
                        // release after moving out (3) cancels with 6.
                        if (state == 4 || state == 2) {
                            updateState(5, true);
                        }
                        if (state == 3) {
                            updateState(6, true);
                        }
                    } else {
                        updateState(6, true);
                    }
                }

                reset();
                break;
            case MotionEvent.ACTION_MOVE:
                // A gesture with no ACTION_DOWN starts on its first move, and lastPressTime stays
                // 0 after reset, so the too-short check does not catch it.
                if (!this.recordingStarted) {
                    this.recordingStarted = true;
                    updateState(2, true);
                    break;
                }

                if (this.recordingStarted) {
                    if (isOutOfBounds(x, y)) {
                        updateState(3, true);
                    } else {
                        updateState(4, true);
                    }
                }
                break;
            default:
                break;
        }

        return super.onTouchEvent(event);
    }

    private void updateState(int s, boolean forceNotify) {
        // A repeated state is not reported again, so a run of in-range moves sends a single
        // notification.
        if (state != s) {
            this.state = s;
            if (forceNotify && stateListener != null) {
                stateListener.onStateChanged(s);
            }
        }
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    private boolean isOutOfBounds(int x, int y) {
        // Horizontally the limit is exactly the view width; vertically there is 50 px of slack, so
        // with height 100, y = 140 is in range and y = 151 is out.
        return x < 0 || x > getWidth()
                || y < -50 || y > getHeight() + 50;
    }

    public void setmEnable(boolean mEnable) {
        this.enabled = mEnable;
    }

    public interface StateListener {
        public void onStateChanged(int state);
    }
}
