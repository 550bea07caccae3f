/*
 * Shows the app's about screen with its version name, plus a share panel that animates in over it.
 * The panel offers sharing a link by SMS, through a chooser, to a fixed messaging app, as a web
 * page through WXManager, or to one package through a chooser. Back, the action-bar home button
 * and the cancel button all go through onBackPressed. That method closes the share panel first
 * when it is visible and only otherwise leaves the activity.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.car.control.BaseActivity;
import com.car.control.wxapi.WXManager;

public class AboutActivity extends BaseActivity {

	private View aboutView;
	private View shareView;

	/**
	 * Builds the body as "name,tip:msg"; for example, msg "X" gives "App,Tip:X". Any failure to
	 * start an SMS activity is printed instead of crashing.
	 */
	private void shareBySms(String msg) {
		String signature = getString(R.string.app_name) + "," +getString(R.string.tip_app);
		String mbody = signature + ":"+msg;
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, smsToUri);
		intent.putExtra("sms_body", mbody);
		intent.setType("vnd.android-dir/mms-sms");
		try{
			startActivity(intent);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plain chooser share with no target package.
	 */
	private void shareByOther(String msg) {
		shareText(msg, null);
	}

	/**
	 * The launcher icon is decoded and handed to WXManager as the page thumbnail.
	 */
	private void shareByWeixin(String msg) {
		String title = getString(R.string.app_name);
		String desc = getString(R.string.tip_app);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher);
		WXManager.getInstance().shareWebPage(false, msg, title, desc, bmp);
	}

	private void shareByQq(String msg) {
		String signature = getString(R.string.app_name) + "," +getString(R.string.tip_app);
		String mbody = signature + ":"+msg;
		Intent intent = new Intent();
		// 设置分享到QQ的信息
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, mbody);
		intent.setType("text/plain");
		try {
			// An explicit class inside a fixed package; if it is not installed, startActivity
			// throws and the catch below swallows it.
			intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
			startActivity(intent);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to an empty string, so the about text becomes the title plus a trailing space.
	 */
	private String getVersionName() {
		try {
			PackageInfo pinfo;
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return pinfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	public void onBackPressed() {
		// While the share panel is showing, back reverses the enter animations and restores the
		// about title instead of finishing.
		if (shareView.getVisibility() == View.VISIBLE) {
			shareView.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.cloudview_exit));
			aboutView.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.root_cloudview_enter));
			shareView.setVisibility(View.GONE);
			BaseActivity.setActionBarMidtitleAndUpIndicator(this,
					this.getString(R.string.setting_about));
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The action bar is styled only when present. Listeners are attached before aboutView and
	 * shareView are looked up, which works because those fields are read only when a click fires.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		final ActionBar bar = getActionBar();
		if (bar != null) {
			Drawable background = getResources().getDrawable(
					R.drawable.action_bar);
			bar.setBackgroundDrawable(background);
			BaseActivity.setActionBarMidtitleAndUpIndicator(this,
					this.getString(R.string.setting_about),
					this.getString(R.string.setting_fragment));
		}
		TextView aboutText = (TextView) findViewById(R.id.app_about_detail);
		aboutText.setText(getString(R.string.title_about) + " " + getVersionName());

		findViewById(R.id.setting_share).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						shareView.setAnimation(AnimationUtils.loadAnimation(
								AboutActivity.this, R.anim.cloudview_enter));
						aboutView.startAnimation(AnimationUtils.loadAnimation(
								AboutActivity.this, R.anim.root_cloudview_exit));
						shareView.setVisibility(View.VISIBLE);
						BaseActivity.setActionBarMidtitleAndUpIndicator(v, AboutActivity.this.getString(R.string.post_image_video_share));
					}

				});
		findViewById(R.id.setting_view_main_page).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Uri uri;
						// Either account flag switches the main-page link to the other address.
						if (CloudConfig.getAccount().isMapTrackEnabled() || CloudConfig.getAccount().hasFeature())
							uri = Uri.parse("http://www.global-page.example");
						else
							uri = Uri.parse("http://web.home-page.example");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(it);
					}
				});
		aboutView = findViewById(R.id.about_view);
		shareView = findViewById(R.id.share_view);

		findViewById(R.id.setting_fb_send).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						shareText("http://web.home-page.example", "com.facebook.katana");
					}
				});

		// The targeted share button is hidden unless isFacebook() is true; its listener stays
		// attached.
		if(!CloudConfig.getAccount().isFacebook()){
			findViewById(R.id.setting_fb_send).setVisibility(View.GONE);
		}

		findViewById(R.id.setting_weixin_send).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (CloudConfig.getAccount().isFacebook())
							shareByWeixin("http://web.home-page.example");
						else
							shareByWeixin("http://web.home-page.example");
					}
				});

		findViewById(R.id.setting_qq_friend_send).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (CloudConfig.getAccount().isFacebook())
							shareByQq("http://web.home-page.example");
						else
							shareByQq("http://web.home-page.example");
					}
				});

		findViewById(R.id.setting_short_msg_send).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (CloudConfig.getAccount().isFacebook())
							shareBySms("http://web.home-page.example");
						else
							shareBySms("http://web.home-page.example");
					}
				});

		findViewById(R.id.setting_other_send).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (CloudConfig.getAccount().isFacebook())
							shareByOther("http://web.home-page.example");
						else
							shareByOther("http://web.home-page.example");
					}
				});

		findViewById(R.id.setting_cancel_send).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onBackPressed();
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home goes through the same back logic; true is returned for every item, so none reaches
		// other handlers.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	/**
	 * A non-null packageName limits the chooser to that app. The subject carries the same
	 * "name,tip" signature the SMS and messaging shares prefix to their body.
	 */
	private void shareText(String msg, String packageName){
		Intent textIntent = new Intent(Intent.ACTION_SEND);
		if(packageName !=null)
			textIntent.setPackage(packageName);
		textIntent.setType("text/plain");
		String subject = getString(R.string.app_name) + "," +getString(R.string.tip_app);
		textIntent.putExtra(Intent.EXTRA_TEXT, msg);
		if(subject != null)
			textIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		try{
			startActivity(Intent.createChooser(textIntent, getString(R.string.post_image_video_share)));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
