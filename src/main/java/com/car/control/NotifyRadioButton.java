/*
 * Radio button that can draw a red dot in its top-right corner; showNotify sets the flag and
 * forces a redraw.
 */
package com.car.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

/** A tab button with a red dot for news. */
public class NotifyRadioButton extends RadioButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean notifyVisible;

    public NotifyRadioButton(Context context) {
        super(context);
    }

    public NotifyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotifyRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void showNotify(boolean visible) {
        notifyVisible = visible;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn after the button itself, so the dot sits on top of the text and background.
        super.onDraw(canvas);
        if (notifyVisible) {
            // The radius is 4 dp. At density 2 that gives r = 8 px, centred 16 px in from the
            // right and top edges.
            float r = getResources().getDisplayMetrics().density * 4;
            paint.setColor(Color.RED);
            canvas.drawCircle(getWidth() - 2 * r, 2 * r, r, paint);
        }
    }
}
