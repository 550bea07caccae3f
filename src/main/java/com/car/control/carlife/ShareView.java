/*
 * Slide-in panel that shares a forum post through several targets: a Facebook link dialog,
 * WXManager web-page shares to one friend or to moments, and a plain-text ACTION_SEND. The host
 * must call setCarLifeView before the panel's visibility changes and setShareMsg before a share
 * button is pressed. Each share button clears the host's current view, runs its share when a post
 * is set, then hides the panel. Showing or hiding animates this panel and the host view in
 * opposite directions.
 */
package com.car.control.carlife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import cn.carassist.carcloud.R;

import com.car.control.cloud.CloudConfig;
import com.car.control.share.Post;
import com.car.control.wxapi.WXManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

/**
 * 车友圈分享页面
 *
 */
public class ShareView extends RelativeLayout {

	private Context context;
	private CarLifeView carLifeView;
	private Post post; // 分享贴子内容
	private Bitmap bitmap; // 分享的图片

	public ShareView(Context context) {
		super(context);
		this.context = context;
		initButtons();
	}

	public void setCarLifeView(CarLifeView carlifeView) {
		this.carLifeView = carlifeView;
	}

	public void setShareMsg(Post post,Bitmap bitmap){
		this.post = post;
		this.bitmap = bitmap;
	}
	
	/**
	 * Returns early when visibility is unchanged, so no animation replays. Showing plays this
	 * panel's enter animation while the host plays its exit, and hiding reverses both; the
	 * superclass call comes last so the animation is attached before the change.
	 */
	public void setVisibility(int visibility) {
		if (this.getVisibility() == visibility) // 不改变可见状态
			return;

		if (visibility == VISIBLE) {
			this.setAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.cloudview_enter));
			carLifeView.startAnimation(AnimationUtils.loadAnimation(
					getContext(), R.anim.root_cloudview_exit));
		} else {
			this.setAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.cloudview_exit));
			carLifeView.startAnimation(AnimationUtils.loadAnimation(
					getContext(), R.anim.root_cloudview_enter));
		}
		super.setVisibility(visibility);
	}

	/**
	 * Inflates the share layout into this view and wires each button. Every constructor calls
	 * this, so CloudConfig must already hold an account when the view is built, because the
	 * Facebook check reads it.
	 */
	private void initButtons() {
		// 得到自定义View
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.share_view, this);

		// 取消
		findViewById(R.id.share_send_cancel).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// 动画
						ShareView.this.setVisibility(View.GONE);
						carLifeView.setCurCarLifeView(null);
					}
				});
		// fackbook
		if (!CloudConfig.getAccount().isFacebook())
			findViewById(R.id.share_send_facebook).setVisibility(GONE);
		// Non-Facebook accounts have this button hidden, but it still gets the same listener.
		findViewById(R.id.share_send_facebook).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// 动画
						carLifeView.setCurCarLifeView(null);
						if (post != null) {
							shareToFacebook();
						}
						ShareView.this.setVisibility(View.GONE);
					}
				});

		// 微信朋友
		findViewById(R.id.share_send_friend).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// 动画
						carLifeView.setCurCarLifeView(null);
						if (post != null) {
							shareToWxFriend();
						}
						ShareView.this.setVisibility(View.GONE);
					}
				});
		// 微信朋友圈
		findViewById(R.id.share_send_friends).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// 动画
						carLifeView.setCurCarLifeView(null);
						if (post != null) {
							shareToWxMoments();
						}
						ShareView.this.setVisibility(View.GONE);
					}
				});

		// 其它应用分享
		findViewById(R.id.share_send_other).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// 动画
						carLifeView.setCurCarLifeView(null);
						// Passing null leaves the target package open, so the system may offer any
						// app that accepts plain text; unlike the other buttons, the null-post
						// check happens inside shareByIntent.
						shareByIntent(null);
						ShareView.this.setVisibility(View.GONE);
					}
				});
	}
	
	private void shareToFacebook()
	{
		// The description joins author and subject with a colon, and the title is the app name in
		// corner brackets. The context must be an Activity for the dialog to show.
		String msg = post.author + ": " + post.subject;
		String title = "【" + getContext().getString( R.string.app_name) + "】";
		{
			ShareLinkContent.Builder builder
				= new ShareLinkContent.Builder();
			builder.setContentUrl(Uri.parse( "http://web.sharehost.example/share.html?postid="+ post.postId));
			builder.setContentTitle(title);
			builder.setContentDescription(msg);
			ShareLinkContent content = builder.build();
			ShareDialog.show(( Activity) context, content);
		}
	}
	
	private void shareToWxMoments()
	{
		String webUrl = "http://web.sharehost.example/share.html?postid="+ post.postId;
		String msg = post.author + ": " + post.subject;
		String title = "【" + getContext().getString( R.string.app_name) + "】" + msg;
		
		// true selects the moments target; here the title carries the app name plus the author and
		// subject as well.
		WXManager.getInstance().shareWebPage(true, webUrl, title ,msg,bitmap);
	}
	
	private void shareToWxFriend()
	{
		String webUrl = "http://web.sharehost.example/share.html?postid="+ post.postId;
		String title =getContext().getString( R.string.app_name);
		String msg =  post.author + ": " + post.subject;
		
		// false selects a single-friend share, with the bare app name as title and author and
		// subject as the description.
		WXManager.getInstance().shareWebPage(false, webUrl,title,msg,bitmap);
	}

	public ShareView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initButtons();
	}

	public ShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initButtons();
	}

	/**
	 * Sends the post link as plain text, prefixed with the account nickname, or a default name
	 * when no account exists. A non-null packageName limits delivery to that app; nothing happens
	 * when no post is set.
	 */
	void shareByIntent(String packageName) {
		CloudConfig.Account account = CloudConfig.getAccount();
		String userName = account == null ? context
				.getString(R.string.post_share_user_default) : account.nickname;

		if (post != null) {
			Intent intent = new Intent();
			if (packageName != null)
				intent.setPackage(packageName);

			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(
					Intent.EXTRA_TEXT,
					context.getString(R.string.post_share_user_title) + ""
							+ userName
							+ context.getString(R.string.post_share_to_msg)
							+ "http://web.sharehost.example/share.html?postid="
							+ post.postId);
			intent.setType("text/plain");
			context.startActivity(intent);
		}
	}
}
