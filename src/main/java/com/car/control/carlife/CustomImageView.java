/*
 * An ImageView whose onDraw catches any exception from the normal draw and logs it, so a draw that
 * throws, such as one using a recycled bitmap, skips that frame rather than throwing.
 */
package com.car.control.carlife;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class CustomImageView extends ImageView {
	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (Exception ex) {
			Log.e("CustomImageView",
				  "onDraw() Canvas: trying to use a recycled bitmap");
		}
	}
}
