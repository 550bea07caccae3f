/*
 * Hosts an AppointmentView for picking a point on a map and returns the choice to the caller. A
 * selection where latitude and longitude are both 0.0 is treated as no location and only shows a
 * toast. Any other selection is put in the result as key_latitude, key_longitude and key_name, and
 * then the activity finishes. Back presses go to the view first, and pause, resume and destroy are
 * passed on to it.
 */
package com.car.control.dvr;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.control.BaseActivity;
import com.car.control.cloud.AppointmentView;

/**
 * 选择地图上的点
 * 
 *
 */
public class MapSelectActivity extends BaseActivity {

	private AppointmentView pointSelectView;
	
	@Override
	public void onBackPressed() {
		// The view gets the first chance to handle Back; the activity closes only when the view
		// reports the press as unhandled.
		boolean handled = pointSelectView.handleBack();
		if (!handled) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_select);
		pointSelectView = (AppointmentView) findViewById(R.id.map_select_view);
		pointSelectView.setPointSelectListener(new AppointmentView.PointSelectListener() {
			@Override
			public void onPointSelected(String name, double latitude, double longitude) {
				if (latitude == 0.0 && longitude == 0.0) {
					Toast.makeText(MapSelectActivity.this, R.string.no_location_tip, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.putExtra("key_latitude", latitude);
					intent.putExtra("key_longitude", longitude);
					intent.putExtra("key_name", name);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
			
		});

		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(this, getString(R.string.title_select_point));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The selection listener is detached before the view is released.
		pointSelectView.setPointSelectListener(null);
		pointSelectView.release();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		// Every menu item, handled or not, is reported as consumed.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		pointSelectView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		pointSelectView.resume();
	}
}
