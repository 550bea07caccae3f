/*
 * Hosts a PhoneFilesView as the whole screen content and forwards back presses and options-menu
 * events to it. The first time the share menu item is chosen, it lays a PhoneShareView over that
 * view.
 */
package com.car.control.browser;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import cn.carassist.carcloud.R;

import com.car.control.BaseActivity;
import com.car.control.PhoneFilesView;

public class PhoneFileActivity extends BaseActivity {

	PhoneFilesView filesView = null;
	/**
	 * Stays null until the share item is first selected, so code that touches it checks for null
	 * first.
	 */
	PhoneShareView shareView = null;

	@Override
	public void onBackPressed() {
		// A true result means the file view consumed the back press itself, so the title is reset
		// and any share panel hidden; false ends the activity.
		if (filesView.handleBack()) {
			setActionBarMidtitleAndUpIndicator(this,
					getString(R.string.tab_phone_file));
			if (shareView != null) {
				shareView.setVisibility(View.INVISIBLE);
			}
		} else {
			finish();
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filesView = new PhoneFilesView(this);
		setContentView(filesView);
		filesView.setBackgroundColor(Color.WHITE);
		filesView.loadFiles();

		setActionBarMidtitleAndUpIndicator(this,
				getString(R.string.tab_phone_file));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return filesView.createOptionsMenu(getMenuInflater(),
				menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow goes through onBackPressed so it behaves exactly like the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		// The share panel is created lazily on first use and overlays the content view
		if (item.getItemId() == R.id.phone_file_share && shareView == null) {
			shareView = new PhoneShareView(this);
			FrameLayout root = (FrameLayout) findViewById(android.R.id.content);
			root.addView(shareView,
					new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			// The null check above lets this wiring run only once per activity, so later share
			// selections reuse the same panel.
			filesView.setShareView(shareView);
			shareView.setVisibility(View.INVISIBLE);
		}

		return filesView.optionsItemSelected(item);
	}
}
