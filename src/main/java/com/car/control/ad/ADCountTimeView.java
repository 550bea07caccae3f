/*
 * Draws a round countdown badge for an ad: a dark filled disc with a red ring that shrinks as the
 * time passes, and it reports start, ticks and finish to a listener. startCountdown records the
 * start time and duration and asks for a draw. Each onDraw compares the clock with them, calls
 * onTick and schedules the next frame while time remains. Once time is up it calls onFinish and
 * drops the listener. A tap can end the countdown early.
 */
package com.car.control.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import car.ad.AdItem;
import car.ad.AdManager;

/**
 * 广告的自定义控件
 */
public class ADCountTimeView extends View {
    private AdItem adItem;


    public interface CountdownListener {
        void onStart();

        void onTick(long millis);

        void onFinish();
    }

    private Paint paint;
    private int strokeWidth = 0;

    private long startTime = 0;
    private long duration = 0;
    private CountdownListener listener;

    public ADCountTimeView(Context context) {
        super(context);
        initViews();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        // The disc is fitted to the shorter side with one pixel of margin; for example, at 200 by
        // 150 the radius is 148/2 = 74, and with a 4 px stroke the disc radius is 70.
        int min = Math.min(width - 2, height - 2);
        int radius = min / 2;
        if (strokeWidth == 0) {
            strokeWidth = dpToPx(getContext(), 2);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF0F3446);
        canvas.drawCircle(width / 2, height / 2, radius - strokeWidth, paint);
        long now = System.currentTimeMillis();
        // A zero duration skips this branch and finishes on the first draw, so the division below
        // never sees zero.
        if (now < startTime + duration) {
            if (listener != null) {
                listener.onTick(startTime + duration - now);
            }
            // The elapsed fraction becomes the erased angle. At a quarter of the duration the
            // sweep is 90, so the arc starts at 0 degrees (three o'clock) and covers the remaining
            // 270 degrees; -90 puts the start at twelve o'clock.
            float sweep = 360.0f * (now - startTime) / duration;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.RED);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawArc(new RectF(width / 2.0f - radius + strokeWidth / 2.0f, height / 2.0f - radius + strokeWidth / 2.0f, width / 2.0f + radius - strokeWidth / 2.0f, height / 2.0f + radius - strokeWidth / 2.0f), sweep - 90, 360 - sweep, false, paint);
            // Redrawing from inside onDraw drives the animation frame by frame until the time
            // check fails.
            invalidate();
        } else {
            if (listener != null) {
                listener.onFinish();
            }
            // Clearing the listener keeps onFinish from firing again on later redraws or taps.
            listener = null;
        }
    }

    public void setADItem(AdItem adItem) {
        this.adItem = adItem;
    }

    /**
     * Calling this again restarts the clock and replaces the listener without calling onFinish on
     * the old one.
     */
    public void startCountdown(long millis, CountdownListener listener) {
        startTime = System.currentTimeMillis();
        duration = millis;
        this.listener = listener;
        if (listener != null) {
            listener.onStart();
        }
        postInvalidate();
    }

    public ADCountTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        paint = new Paint();
        paint.setAntiAlias(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap ends the countdown early only when the ad allows skipping or a pending ad
                // command has been set, as SplashADView does before it performs this click.
                if(adItem.skip !=0 || !AdManager.adCommand.isEmpty()){
                    if (listener != null) {
                        listener.onFinish();
                    }
                    listener = null;
                }
            }
        });
    }



    public ADCountTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private int dpToPx(final Context context, final float dp) {
        return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

}
