/*
 * Offers several ways to share one photo, given as the EXTRA_STREAM Uri of the launching intent;
 * without it the activity closes. Each button calls one share method that wraps the same photoUri
 * in an ACTION_SEND intent or, for Facebook, a SharePhotoContent dialog. onCreate hides either the
 * Facebook or the SendPhotoActivity button depending on isInternational, and also hides the latter
 * when isCarlifeEnabled is false. Launch exceptions are caught and printed, so a missing target
 * app does not end the activity.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import cn.carassist.carcloud.R;

import com.car.common.media.MediaType;
import com.car.control.AppConfig;
import com.car.control.BaseActivity;
import com.car.control.share.SendPhotoActivity;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.List;

public class TrackShareActivity extends BaseActivity {

	/**
	 * Set once in onCreate and non-null afterwards, because onCreate finishes early when it is
	 * null.
	 */
	private Uri photoUri;

	/**
	 * Builds content holding exactly one photo, whose image URL is photoUri, and shows the SDK's
	 * share dialog over this activity.
	 */
	private void shareToFacebook() {
		List<SharePhoto> list = new ArrayList<SharePhoto>();
		SharePhoto.Builder photoBuilder = new SharePhoto.Builder();
		photoBuilder.setImageUrl(photoUri);
		SharePhoto sharePhoto = photoBuilder.build();
		list.add(sharePhoto);

		SharePhotoContent.Builder contentBuilder = new SharePhotoContent.Builder();
		contentBuilder.addPhotos(list);
		SharePhotoContent sharePhotoContent = contentBuilder.build();

		ShareDialog.show(this, sharePhotoContent);
	}

	private void shareToCarlife() {
		// An explicit intent to an activity in this app, filled like an ordinary ACTION_SEND so it
		// can read the text and stream extras the same way as a system share.
		Intent intent = new Intent(this, SendPhotoActivity.class);
		intent.setType(MediaType.getMimeType(MediaType.PHOTO));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.carlife_photo_video));
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, photoUri);
		try {
			startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void shareToOtherApps() {
		// send to all apps
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.setType(MediaType.getMimeType(MediaType.PHOTO));
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, photoUri);
		try {
			// The chooser lists every app that handles the intent, titled with the share_flie
			// string.
			startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_flie)));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void shareToWeChatMoments() {
		Intent intent = new Intent();
		// An explicit component in a fixed external package; when that app is absent,
		// startActivity throws and the catch below handles it.
		ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
		intent.setComponent(comp);
		intent.setType(MediaType.getMimeType(MediaType.PHOTO));
		intent.putExtra("Kdescription", getString(R.string.carlife_photo_video));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.carlife_photo_video));
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, photoUri);
		try {
			startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void shareToWeChatFriend() {
		Intent intent = new Intent();
		// Same payload as shareToWeChatMoments; only the target activity in the package differs.
		ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
		intent.setComponent(comp);
		intent.setType(MediaType.getMimeType(MediaType.PHOTO));
		intent.putExtra("Kdescription", getString(R.string.carlife_photo_video));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.carlife_photo_video));
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, photoUri);
		try {
			startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_share);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(this, getString(R.string.share_trace_title));
		}

		Intent intent = getIntent();
		// The Uri is read as a Parcelable extra; any other type or absence gives null.
		photoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		Log.i("CarSvc_TrackShareActivity", "uri = " + photoUri);
		if (photoUri == null) {
			Log.e("CarSvc_TrackShareActivity", "can not get uri");
			finish();
			return;
		}

		findViewById(R.id.photo_send_carlife).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToCarlife();
			}
		});
		findViewById(R.id.photo_send_friend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToWeChatFriend();
			}
		});
		findViewById(R.id.photo_send_friends).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToWeChatMoments();
			}
		});
		findViewById(R.id.photo_send_other).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToOtherApps();
			}
		});
		findViewById(R.id.photo_send_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		findViewById(R.id.photo_send_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToFacebook();
			}
		});

		// International builds show the Facebook button and hide the SendPhotoActivity one; other
		// builds do the reverse.
		if (!CloudConfig.getInstance().isInternational()) {
			findViewById(R.id.photo_send_facebook).setVisibility(View.GONE);
		} else {
			findViewById(R.id.photo_send_carlife).setVisibility(View.GONE);
		}

		// Runs after the check above, so a disabled config hides that button in either case.
		if (!AppConfig.isCarlifeEnabled()) {
			findViewById(R.id.photo_send_carlife).setVisibility(View.GONE);
		}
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
