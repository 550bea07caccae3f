/*
 * Shows one stored message, found through the "key_msg_id" long extra, with a relative send time
 * and its content. The activity closes itself when the id is absent or storage has no such
 * message; otherwise it asks MessageManager to remove the message before displaying it. Timestamps
 * here are seconds since the epoch.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.car.cloud.CloudMessage;
import com.car.cloud.CloudStorage;
import com.car.common.util.DateUtil;
import com.car.control.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemMessageDetailActivity extends BaseActivity {

	/**
	 * Seconds are multiplied by 1000 for Date, so 90 becomes 90000 ms; output uses the default
	 * time zone with US locale digits.
	 */
	public static String formatTime(long timestamp) {
		SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.US);
		return f.format(new Date(timestamp * 1000));
	}

	public static String formatDateTime(long timestamp) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		return f.format(new Date(timestamp * 1000));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_message_detail);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(this, getString(R.string.system_message_detail_title));
		}

		long msgid = getIntent().getLongExtra("key_msg_id", -1);
		// -1 is the default returned when the extra is absent.
		if (msgid == -1) {
			finish();
			return;
		}

		CloudMessage msg = null;
		CloudStorage storage = CloudConfig.getCloud();
		if (storage != null) {
			msg = storage.getMessage(msgid);
		}
		if (msg == null) {
			finish();
			return;
		}

		// remove message
		MessageManager.getInstance().removeMessage(msg);

		TextView time = (TextView) findViewById(R.id.system_message_detail_time);
		TextView detail = (TextView) findViewById(R.id.system_message_detail_msg);

		// show time
		long diff = (System.currentTimeMillis() / 1000) - msg.sendTime;
		if (diff < 120) {
			time.setText(getString(R.string.post_view_time_inside2));
		} else if (diff >= 120 && diff < 60 * 60) {
			time.setText(diff / 60 + getString(R.string.post_view_time_inside60));
		} else if (msg.sendTime > DateUtil.getTodayStart()) {
			time.setText(getString(R.string.post_view_time_insidetoday) + formatTime(msg.sendTime));
		} else if (msg.sendTime > DateUtil.getYesterdayStart()) {
			time.setText(getString(R.string.post_view_time_insideyesterday) + formatTime(msg.sendTime));
		} else {
			time.setText(formatDateTime(msg.sendTime));
		}

		detail.setText(msg.content);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

}
