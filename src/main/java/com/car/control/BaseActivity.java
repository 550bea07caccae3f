/*
 * Base activity plus static helpers that set up the platform action bar for views and activities.
 * The title-with-up-arrow helpers all funnel into one four-argument method that shows a centred
 * custom title and enables the up arrow. The resetActionBar overloads turn the up arrow and custom
 * view back off. DEFAULT_TITLE is shared static state, assigned in onCreate and used as the
 * fallback action bar title. A simple OK-only alert dialog helper and status-bar colouring
 * complete the class.
 */
package com.car.control;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.carassist.carcloud.R;

public class BaseActivity extends Activity {
	private static final String TAG = "BaseActivity";
	/**
	 * Stays null until some BaseActivity has run onCreate.
	 */
	public static String DEFAULT_TITLE;
	
	/**
	 * Does nothing when the view's context is not an Activity, for example a wrapped context.
	 */
	public static void invalidateOptionsMenu(View basev) {
		Context context = basev.getContext();
		if (context instanceof Activity)
			((Activity)context).invalidateOptionsMenu();
	}
	
	public static void setActionBarTitle(View basev, String title) {
		Context context = basev.getContext();
		if (context instanceof Activity) {
			ActionBar actionBar = ((Activity)context).getActionBar();
			if (actionBar != null)
				actionBar.setTitle(title);
		}
	}

	public static void resetActionBar(Activity act) {
		resetActionBar(act, 0);
	}
	
	/**
	 * A titleId of 0 leaves the current title unchanged. This clears the up arrow and custom view
	 * that the midtitle helpers turn on.
	 */
	public static void resetActionBar(Activity act, int titleId) {
		act.invalidateOptionsMenu();
		ActionBar actionbar = act.getActionBar();
		if (actionbar == null) {
			Log.d(TAG, "resetActionBar: bar = null");
			return;
		}
		actionbar.setDisplayHomeAsUpEnabled(false);
		actionbar.setHomeButtonEnabled(false);
		if (titleId != 0)
			actionbar.setTitle(titleId);
		actionbar.setDisplayShowCustomEnabled(false);
	}

	/**
	 * The title must not be null, since its length is read. An empty string leaves the current
	 * title unchanged.
	 */
	public static void resetActionBar(Activity act, String title) {
		act.invalidateOptionsMenu();
		ActionBar actionbar = act.getActionBar();
		if (actionbar == null) {
			Log.d(TAG, "resetActionBar: bar = null");
			return;
		}
		actionbar.setDisplayHomeAsUpEnabled(false);
		actionbar.setHomeButtonEnabled(false);
		if (title.length() > 0)
			actionbar.setTitle(title);
		actionbar.setDisplayShowCustomEnabled(false);
	}

	/**
	 * These view-based overloads cast the view's context to Activity, so the view must be hosted
	 * directly by one. They use the back drawable as indicator.
	 */
	public static void setActionBarMidtitleAndUpIndicator(View basev, String midtitle) {
		setActionBarMidtitleAndUpIndicator((Activity)basev.getContext(), midtitle, 
				R.drawable.back);
	}
	
	public static void setActionBarMidtitleAndUpIndicator(View basev, int midtitleid) {
		setActionBarMidtitleAndUpIndicator((Activity)basev.getContext(), 
				basev.getContext().getString(midtitleid), R.drawable.back);
	}
	
	public static void setActionBarMidtitleAndUpIndicator(View basev, int midtitleId, int subtitleId) {
		String subtitle = null;
		// A negative subtitleId means no subtitle, so the final method falls back to
		// DEFAULT_TITLE.
		if (subtitleId >= 0)
			subtitle = basev.getContext().getString(subtitleId);
		setActionBarMidtitleAndUpIndicator((Activity)basev.getContext(), 
				basev.getContext().getString(midtitleId), subtitle, R.drawable.back);
	}
	public static void setActionBarMidtitleAndUpIndicator(Activity act, String midtitle, 
			int indicatorResId) {
		setActionBarMidtitleAndUpIndicator(act, midtitle, null, indicatorResId);
	}
	public static void setActionBarMidtitleAndUpIndicator(Activity act, String midtitle) {
		setActionBarMidtitleAndUpIndicator(act, midtitle, null, R.drawable.back);
	}
	public static void setActionBarMidtitleAndUpIndicator(Activity act, String midtitle, String subtitle) {
		setActionBarMidtitleAndUpIndicator(act, midtitle, subtitle, R.drawable.back);
	}
	
	/**
	 * Enables the up arrow and sets a custom indicator only on API 18 or later, and only when the
	 * id is not negative. The regular title becomes the subtitle, or DEFAULT_TITLE when subtitle
	 * is null; if both are null the title is left as is. The home icon is hidden. The midtitle is
	 * shown as a white TextView centred in the bar, its text size taken in pixels from the
	 * title_size dimension.
	 */
	@SuppressLint("NewApi")
	public static void setActionBarMidtitleAndUpIndicator(Activity act, String midtitle, String subtitle
			, int indicatorResId) {
		ActionBar actionbar = act.getActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && indicatorResId > -1) {
			actionbar.setHomeAsUpIndicator(indicatorResId);
		}
		if (subtitle == null) {
			subtitle = DEFAULT_TITLE;
		}
		if (subtitle != null)
			actionbar.setTitle(subtitle);
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setDisplayShowHomeEnabled(false);
		//titlebar init
		TextView midtitleView = new TextView(act);
		midtitleView.setText(midtitle);
		midtitleView.setTextColor(0xffffffff);
	    midtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
	    		act.getResources().getDimension(R.dimen.title_size));
	    ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
		        ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		actionbar.setCustomView(midtitleView, layout);
		actionbar.setDisplayShowCustomEnabled(true);
	}

	/**
	 * The OK button has no listener, so pressing it only dismisses the dialog.
	 */
	public static void simpleAlertDialog(Context c, int resId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(android.R.string.dialog_alert_title);
		builder.setMessage(resId);
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Colour the status bar
		try {
			// Status-bar colouring needs API 21. Any exception is printed and swallowed so
			// activity creation still completes.
			if (Build.VERSION.SDK_INT >= 21) {
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(getResources().getColor(R.color.photo_color));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reassigned on every activity creation. Helpers called before the first one see null and
		// set no title.
		DEFAULT_TITLE = getString(R.string.tab_preview);
	}
}
