/*
 * A share panel laid over the phone file list, with one button per share target. It picks which
 * buttons appear from the media type and the cloud account. On a click it leaves selection mode in
 * the linked PhoneFilesView and hands the stored files and type to ShareIntents. setShareData must
 * run before a button is pressed so that shareFiles holds the files. The linked file view must be
 * set before any click or visibility change, since both use it.
 */
package com.car.control.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import cn.carassist.carcloud.R;

import com.car.common.media.MediaType;
import com.car.control.AppConfig;
import com.car.control.PhoneFilesView;
import com.car.control.cloud.CloudConfig;
import com.car.control.share.ShareIntents;

import java.io.File;
import java.util.ArrayList;

public class PhoneShareView extends RelativeLayout {

	private PhoneFilesView filesView;
	private String shareType = MediaType.get(MediaType.OTHER);
	private ArrayList<File> shareFiles = null;

	public PhoneShareView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public PhoneShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public PhoneShareView(Context context) {
		super(context);
		initViews();
	}

	public void setPhoneFilesView(PhoneFilesView phoneFilesView) {
		filesView = phoneFilesView;
	}

	public void setShareData(String type, ArrayList<File> files) {
		shareType = type;
		shareFiles = files;

		// Only video and photo change the buttons; any other type, such as the default OTHER,
		// leaves them as the layout or the last call set them. For a video on a Facebook account,
		// the single-friend and YouTube buttons show and the timeline button hides. For a photo,
		// both friend buttons show and YouTube hides.
		if (shareType.equals(MediaType.get(MediaType.VIDEO))) {
			findViewById(R.id.phoneshare_send_friend).setVisibility(
					View.VISIBLE);
			findViewById(R.id.phoneshare_send_friends).setVisibility(View.GONE);
			if (CloudConfig.getAccount().isFacebook()) {
				findViewById(R.id.phoneshare_send_youtube).setVisibility(View.VISIBLE);
			}
		} else if (shareType.equals(MediaType.get(MediaType.PHOTO))) {
			findViewById(R.id.phoneshare_send_friend).setVisibility(
					View.VISIBLE);
			findViewById(R.id.phoneshare_send_friends).setVisibility(
					View.VISIBLE);
			findViewById(R.id.phoneshare_send_youtube).setVisibility(View.GONE);
		}

	}

	@Override
	public void setVisibility(int visibility) {
		// Returning early on an unchanged value keeps the enter and exit animations from replaying
		// on repeated calls.
		if (getVisibility() == visibility)
			return;

		// Showing slides this panel in while the file view plays its exit animation; INVISIBLE and
		// GONE both take the other branch and reverse the pair.
		if (visibility == VISIBLE) {
			this.setAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.cloudview_enter));
			filesView
					.startAnimation(AnimationUtils.loadAnimation(getContext(),
							R.anim.root_cloudview_exit));
		} else {
			this.setAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.cloudview_exit));
			filesView
					.startAnimation(AnimationUtils.loadAnimation(getContext(),
							R.anim.root_cloudview_enter));
		}

		super.setVisibility(visibility);
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.phone_share_view, this);

		findViewById(R.id.phoneshare_send_cancel).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						filesView.setSelectionMode(false);
						filesView.handleBack();
					}
				});

		findViewById(R.id.phoneshare_send_carlife).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						filesView.setSelectionMode(false);
						// Unlike the other buttons, this one hides the panel itself with GONE and
						// clears the file view's current view instead of calling handleBack.
						setVisibility(GONE);
						filesView.setCurPhoneFilesView(null);
						shareToCarlife();
					}
				});

		if (!AppConfig.supportsCarlife()) {
			findViewById(R.id.phoneshare_send_carlife)
					.setVisibility(View.GONE);
		}

		// The Facebook and YouTube buttons are made visible and given listeners only for a
		// Facebook account.
		if (CloudConfig.getAccount().isFacebook()) {
			findViewById(R.id.phoneshare_send_facebook).setVisibility(
					View.VISIBLE);
			findViewById(R.id.phoneshare_send_facebook).setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							filesView.setSelectionMode(false);
							filesView.handleBack();
							shareToFacebook();
						}
					});

			findViewById(R.id.phoneshare_send_youtube).setVisibility(
					View.VISIBLE);
			findViewById(R.id.phoneshare_send_youtube).setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							filesView.setSelectionMode(false);
							filesView.handleBack();
							shareToYoutube();
						}
					});
		}

		findViewById(R.id.phoneshare_send_friend).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						filesView.setSelectionMode(false);
						filesView.handleBack();
						shareToFriend();
					}
				});

		findViewById(R.id.phoneshare_send_friends).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						filesView.setSelectionMode(false);
						filesView.handleBack();
						shareToFriends();
					}
				});

		findViewById(R.id.phoneshare_send_other).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// Here the share runs before handleBack, the reverse of the order used by
						// the friend, Facebook and YouTube buttons.
						filesView.setSelectionMode(false);
						shareToOther();
						filesView.handleBack();
					}
				});
	}

	private void shareToFriend() {
		ShareIntents.shareToWeChatImage(getContext(), shareFiles, shareType);
	}

	private void shareToYoutube() {
		ShareIntents.shareToYouTube(getContext(), shareFiles, shareType);
	}

	private void shareToCarlife() {
		ShareIntents.sendInApp(getContext(), shareFiles, shareType);
	}

	private void shareToFriends() {
		ShareIntents.shareToWeChatTimeline(getContext(), shareFiles, shareType);
	}

	public void shareToFacebook() {
		shareToPackage("com.facebook.katana");
	}

	private void shareToOther() {
		// Passes null instead of a package name to the chooser helper, whereas shareToFacebook
		// passes a fixed one.
		shareToPackage(null);
	}

	private void shareToPackage(String packageName) {
		ShareIntents.shareWithChooser(getContext(), packageName, shareFiles,
				shareType);
	}
}
