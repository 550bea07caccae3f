/*
 * Shows a panel of share buttons that ask the cloud service for a pickup token for the current
 * device, then send a link built from that token through WeChat, QQ, SMS or the system chooser.
 * Each share button reads the current device from CloudConfig. It refuses a device whose flag has
 * bit 2 set or that has no serial number, then calls WebSocketUtil.pickUp and shares the link only
 * when the reply reports ret 0. The cancel button hides the panel and notifies the CarCloudView
 * passed in through setCarCloudView. The options menu adds a pickup_device item that opens the
 * bond dialog.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.cloud.CloudStorage;
import com.car.cloud.DeviceInfo;
import com.car.cloud.WebSocketUtil;
import com.car.control.wxapi.WXManager;

import org.json.JSONObject;

public class PickUpView extends BaseCloudView {

	/**
	 * Owner notified when the cancel button is pressed; it is set through setCarCloudView and used
	 * without a null check, so it must be set before cancel can be tapped.
	 */
	private CarCloudView cloudView;

	/**
	 * Sends the description text followed by the given string as plain text straight to a fixed
	 * activity in the QQ package; callers pass the full pickup URL here, not just the token.
	 */
	private void shareQq(String token) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT,
				getContext().getString(R.string.tip_pickup_qq_sms_description)
						+ token);
		intent.setType("text/plain");
		try {
			// Naming an explicit class skips any chooser; if QQ is not installed, startActivity
			// throws and the catch below only prints the stack trace, so the user sees nothing.
			intent.setClassName("com.tencent.mobileqq",
					"com.tencent.mobileqq.activity.JumpActivity");
			getContext().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.pickup_fragment, this);
		// The four share buttons run the same steps and differ only in which share method is
		// called on success.
		findViewById(R.id.weixin_send).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stays empty when there is no cloud object or no current device, which
						// leads to the no-device toast below.
						String serial = "";
						DeviceInfo info = null;
						CloudStorage cloud = CloudConfig.getCloud();
						if (cloud != null) {
							info = cloud.getCurrentDevice();
							if (info != null) {
								serial = info.serialNumber;
							}
							// A device whose flag has bit 2 set gets the not-supported toast: flag
							// 3 gives 3 & 2 = 2 and stops here, while flag 1 gives 0 and
							// continues; this check only runs when a cloud object exists.
							if (info != null && (info.flag & 2) != 0) {
								Toast.makeText(getContext(),
										R.string.notsupported,
										Toast.LENGTH_SHORT).show();
								return;
							}
						}
						if (serial.equals("")) {
							Toast.makeText(getContext(),
									R.string.tip_pickup_nodevice_found,
									Toast.LENGTH_SHORT).show();
							return;

						}
						// The connecting toast appears before the request is sent; the result
						// arrives later through the reply handler, and nothing more is shown if
						// the reply is null or not a success.
						Toast.makeText(getContext(),
								R.string.tip_pickup_connecting,
								Toast.LENGTH_SHORT).show();
						WebSocketUtil.getInstance().pickUp(serial,
								new WebSocketUtil.ReplyHandler() {
									@Override
									public void onReply(int seq,
											JSONObject object, byte[] payload) {
										if (object != null) {
											// A missing ret defaults to -1, so only an explicit 0
											// counts as success; optString gives an empty string
											// when the token field is absent.
											int ret = object.optInt("ret", -1);
											String token = object
													.optString("token");
											Log.i("CarSvc_PickUpView",
													"onPickupToken:ret="
															+ ret);
											if (ret == 0) {
												// For token abc the shared link ends in
												// pickup.html?token=abc.
												shareWechat("http://share.example/pickup.html?token="
														+ token);
											}
										}
									}
								});
					}
				});

		// Same flow as the WeChat button, ending in shareQq.
		findViewById(R.id.qq_friend_send).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String serial = "";
						DeviceInfo info = null;

						CloudStorage cloud = CloudConfig.getCloud();
						if (cloud != null) {
							info = cloud.getCurrentDevice();
							if (info != null) {
								serial = info.serialNumber;
							}
							if (info != null && (info.flag & 2) != 0) {
								Toast.makeText(getContext(),
										R.string.notsupported,
										Toast.LENGTH_SHORT).show();
								return;
							}
						}
						if (serial.equals("")) {
							Toast.makeText(getContext(),
									R.string.tip_pickup_nodevice_found,
									Toast.LENGTH_SHORT).show();
							return;

						}
						Toast.makeText(getContext(),
								R.string.tip_pickup_connecting,
								Toast.LENGTH_SHORT).show();
						WebSocketUtil.getInstance().pickUp(serial,
								new WebSocketUtil.ReplyHandler() {
									@Override
									public void onReply(int seq,
											JSONObject object, byte[] payload) {
										if (object != null) {
											int ret = object.optInt("ret", -1);
											String token = object
													.optString("token");
											Log.i("CarSvc_PickUpView",
													"onPickupToken:ret="
															+ ret);
											if (ret == 0) {
												shareQq("http://share.example/pickup.html?token="
														+ token);
											}
										}
									}
								});
					}
				});
		// Same flow, ending in the SMS composer.
		findViewById(R.id.short_msg_send).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String serial = "";
						DeviceInfo info = null;

						CloudStorage cloud = CloudConfig.getCloud();
						if (cloud != null) {
							info = cloud.getCurrentDevice();
							if (info != null) {
								serial = info.serialNumber;
							}
							if (info != null && (info.flag & 2) != 0) {
								Toast.makeText(getContext(),
										R.string.notsupported,
										Toast.LENGTH_SHORT).show();
								return;
							}
						}
						if (serial.equals("")) {
							Toast.makeText(getContext(),
									R.string.tip_pickup_nodevice_found,
									Toast.LENGTH_SHORT).show();
							return;

						}
						Toast.makeText(getContext(),
								R.string.tip_pickup_connecting,
								Toast.LENGTH_SHORT).show();
						WebSocketUtil.getInstance().pickUp(serial,
								new WebSocketUtil.ReplyHandler() {
									@Override
									public void onReply(int seq,
											JSONObject object, byte[] payload) {
										if (object != null) {
											int ret = object.optInt("ret", -1);
											String token = object
													.optString("token");
											Log.i("CarSvc_PickUpView",
													"onPickupToken:ret="
															+ ret);
											if (ret == 0) {
												shareSms("http://share.example/pickup.html?token="
														+ token);
											}
										}
									}
								});
					}
				});
		// Same flow, ending in the system share chooser.
		findViewById(R.id.other_send).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						String serial = "";
						DeviceInfo info = null;

						CloudStorage cloud = CloudConfig.getCloud();
						if (cloud != null) {
							info = cloud.getCurrentDevice();
							if (info != null) {
								serial = info.serialNumber;
							}
							if (info != null && (info.flag & 2) != 0) {
								Toast.makeText(getContext(),
										R.string.notsupported,
										Toast.LENGTH_SHORT).show();
								return;
							}
						}
						if (serial.equals("")) {
							Toast.makeText(getContext(),
									R.string.tip_pickup_nodevice_found,
									Toast.LENGTH_SHORT).show();
							return;

						}
						Toast.makeText(getContext(),
								R.string.tip_pickup_connecting,
								Toast.LENGTH_SHORT).show();
						WebSocketUtil.getInstance().pickUp(serial,
								new WebSocketUtil.ReplyHandler() {
									@Override
									public void onReply(int seq,
											JSONObject object, byte[] payload) {
										if (object != null) {
											int ret = object.optInt("ret", -1);
											String token = object
													.optString("token");
											Log.i("CarSvc_PickUpView",
													"onPickupToken:ret="
															+ ret);
											if (ret == 0) {
												shareChooser("http://share.example/pickup.html?token="
														+ token);
											}
										}
									}
								});
					}
				});

		findViewById(R.id.cancel_send).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Hides the panel through the overridden setVisibility before telling the
						// owner that the pickup was cancelled.
						PickUpView.this.setVisibility(View.GONE);
						cloudView.onPickUpCancel();
					}
				});
	}

	public void setCarCloudView(CarCloudView cloudView) {
		this.cloudView = cloudView;
	}

	@Override
	public void setVisibility(int visibility) {
		// Skips the superclass call when the requested visibility is already current, so repeated
		// hides or shows do nothing.
		if (getVisibility() == visibility) {
			return;
		}
		super.setVisibility(visibility);

	}

	/**
	 * Opens a messaging app with the description plus the URL as the sms_body extra; if no app
	 * handles it, the exception is caught and only printed.
	 */
	private void shareSms(String url) {
		String text = getContext().getString(R.string.tip_pickup_qq_sms_description) + url;
		Uri uri = Uri.parse("smsto:");
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		it.putExtra("sms_body", text);
		it.setType("vnd.android-dir/mms-sms");
		try {
			getContext().startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offers the URL as plain text to any app that accepts ACTION_SEND, using the pickup title as
	 * both the subject and the chooser heading.
	 */
	private void shareChooser(String text) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		String title = getContext().getString(R.string.tip_pickup_title);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		if (title != null) {
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		}
		try {
			getContext().startActivity(
					Intent.createChooser(intent,
							getContext().getString(R.string.tip_pickup_title)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shares the URL as a WeChat web page with the pickup title, the WeChat description and the
	 * launcher icon decoded as the thumbnail bitmap.
	 */
	private void shareWechat(String url) {
		String title = getContext().getString(R.string.tip_pickup_title);
		String description = getContext().getString(
				R.string.tip_pickup_wechat_description);
		Resources r = getContext().getResources();
		Bitmap bm = BitmapFactory
				.decodeResource(r, R.drawable.ic_launcher);
		WXManager.getInstance().shareWebPage(false, url, title, description, bm);
	}

	/**
	 * Every constructor inflates the layout and wires the buttons right after the superclass
	 * constructor, so the view is ready whether it is built from XML or from code.
	 */
	public PickUpView(Context paramContext, AttributeSet paramAttributeSet,
			int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);
		initView();
	}

	public PickUpView(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		initView();
	}

	public PickUpView(Context paramContext) {
		super(paramContext);
		initView();
	}

	@Override
	public boolean createMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.pickup_menu, menu);
		return true;
	}

	@Override
	public boolean handleMenuItem(MenuItem item) {
		// Consumes only the pickup_device item, which opens the bond dialog; any other item
		// returns false.
		if (item.getItemId() == R.id.pickup_device) {
			DeviceDialogs.showBondDialog(this.getContext(), 0, null);
			return true;
		}
		return false;
	}

}
