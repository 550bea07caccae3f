/*
 * A base view that holds the SatelliteInfoManager that subclasses read while drawing.
 */
package com.car.control.remotetest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SatelliteBaseView extends View {
	private SatelliteInfoManager satelliteInfoManager = null;

	public SatelliteBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSatelliteInfoManager(
			SatelliteInfoManager satelliteInfoManager) {
		this.satelliteInfoManager = satelliteInfoManager;

		// postInvalidate lets the setter be called off the UI thread and queues a redraw with the
		// new manager.
		postInvalidate();
	}

	public SatelliteBaseView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SatelliteBaseView(Context context) {
		this(context, null);
	}

	protected SatelliteInfoManager getSatelliteInfoManager() {
		return satelliteInfoManager;
	}
}
