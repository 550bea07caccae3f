/*
 * Implements the monitoring tab for the currently bound cloud device as a custom view. It shows
 * that device's alarm messages in a paged list with a long-press selection mode for deletion, and
 * lets the user switch between that list and a track panel. Its buttons ask the device, over
 * WebSocketUtil, to take a photo or record video, with progress replies shown in a shared progress
 * dialog, or open a live preview. The constructors wire the UI. onActivityCreate registers for
 * pushed data, onActivate refreshes device state and the GPS subscription, onDeactivate drops the
 * subscription, and onActivityDestroy removes both listeners. Background callbacks reach the view
 * through a weak-referenced handler that keys its work on message codes 100, 101 and 103.
 */
package com.car.control.monitor;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.cloud.ChatRecord;
import com.car.cloud.CloudMessage;
import com.car.cloud.CloudStorage;
import com.car.cloud.DeviceInfo;
import com.car.cloud.NoOpDataListener;
import com.car.cloud.WebSocketUtil;
import com.car.common.map.MapTrackView;
import com.car.control.AppConfig;
import com.car.control.BaseActivity;
import com.car.control.CarControlActivity;
import com.car.control.NotifyRadioButton;
import com.car.control.browser.VideoActivity;
import com.car.control.cloud.BaseCloudView;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.CloudDeviceItem;
import com.car.control.cloud.DeviceDialogs;
import com.car.control.cloud.MessageManager;
import com.media.tool.GpsPoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorView extends BaseCloudView implements MapTrackView.MapTrackListener {
	/**
	 * Holds the view only through a WeakReference, so a queued or delayed message (such as the 500
	 * ms load-more request) does not keep a discarded view alive; a message that arrives after the
	 * view is collected is dropped.
	 */
	static class MonitorHandler extends android.os.Handler {
		private final WeakReference<MonitorView> viewRef;
		MonitorHandler(MonitorView view) {
			viewRef = new WeakReference<MonitorView>(view);
		}
		@Override
		public void handleMessage(Message msg) {
			MonitorView view = viewRef.get();
			if (view != null) view.onHandlerMessage(msg);
		}
	}

	private ListView itemList;
	private RadioGroup radioGroup;
	private TextView statusText;
	private NotifyRadioButton monitorMessageButton;
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;

	private ProgressDialog progressDialog;

	private AlarmMsgAdapter adapter;
	/**
	 * Codes handled by onHandlerMessage: 100 loads the next page of alarms, 101 closes the
	 * progress dialog and shows the capture-error toast, and 103 rewrites the dialog text from obj
	 * (a prefix) and arg1 (a percentage).
	 */
	private final Handler handler = new MonitorHandler(this);
	private RelativeLayout trackContainer;

	// 当前订阅的设备序列号，用于刷新控制
	private String subscribedSn = "";
	// 上次绑定设备的序列号
	private String lastSn = "";
	/**
	 * GPS points pushed by onCurrentGps for the selected device; refreshDeviceState empties the
	 * list when the bound serial number changes.
	 */
	private List<GpsPoint> mediaItems = new ArrayList<GpsPoint>();

	public MonitorView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Shared by all three constructors. The MessageManager listener added at the end is removed
	 * again in onActivityDestroy.
	 */
	private void initView() {
		Log.i("Car_MonitorView", "initView with obj:"+this);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.monitor_fragment, this);
		preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		preferencesEditor = preferences.edit();

		monitorMessageButton = (NotifyRadioButton)findViewById(R.id.monitor_message);
		statusText = (TextView)findViewById(R.id.textView2);
		itemList = (ListView) findViewById(R.id.monitor_itemlist);
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				List<CloudMessage> items = adapter.getItems();
				// Ignores taps on a position the adapter has no item for, such as an empty list.
				if (items == null || items.size() <= 0 || position >= items.size()) return;
				if (adapter.isEditMode()) {
					// In selection mode a tap only toggles the row; the menu is rebuilt so the
					// select-all icon matches the new state.
					adapter.toggleChecked(position);
					refreshOptionsMenu();
				} else {
					CloudMessage msg = items.get(position);
					Intent intent = new Intent(getContext(), AlarmDetailActivity.class);
					intent.putExtra("key_msg_id", msg.id);
					getContext().startActivity(intent);
					// 点击表示已读
					recordLastClickTime();
				}
			}
		});
		itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Clears every check first, so entering selection mode leaves only the pressed row
				// checked and leaving it leaves none.
				adapter.setAllChecked(false);
				if (adapter.isEditMode()) {
					adapter.setEditMode(false);
				} else {
					adapter.setEditMode(true);
					adapter.setChecked(position, true);
				}
				refreshOptionsMenu();
				return true;
			}
		});
		itemList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 滚动到底部时加载更多消息
				if (totalItemCount >= 50 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					// Dropping any pending 100 before re-posting it means continued scrolling
					// yields a single load 500 ms after the last scroll event.
					handler.removeMessages(100);
					handler.sendEmptyMessageDelayed(100, 500);
				}
			}
		});
		findViewById(R.id.monitor_itemlist_wrap).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			}// 插入空点击事件，避免点击穿透到下一层
		});

		// 照片
		findViewById(R.id.monitor_image).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// checkDeviceAvailable has already told the user about a missing or offline device
				// when it returns "", so an empty serial number just stops here.
				final String sn = checkDeviceAvailable(this, view);
				if (sn.equals("")) return;
				// The dialog is created lazily and shared with the video button, so whichever
				// button built it set its title; the message is set again after show to match this
				// request.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(getContext());
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getContext().getString(R.string.fetching_image));
					progressDialog.setTitle(R.string.capturing);
					progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
					// With back-press cancelling disabled, the dialog closes only through Cancel
					// or the code below, and either way runs the dismiss listener.
					progressDialog.setCancelable(false);
				}
				if (!progressDialog.isShowing()) {
					progressDialog.show();
					progressDialog.setMessage(getContext().getResources().getString(R.string.fetching_image));//等待拍照
				}
				// The reply handler can run several times for one request: interim replies carry
				// "prog", and the last reply does not.
				final long id = WebSocketUtil.getInstance().sendTakePhoto(sn, new WebSocketUtil.ReplyHandler() {
					@Override
					public void onReply(int flag, JSONObject jso, byte[] data) {
						Log.d("Car_MonitorView", "jso ="+jso);
						// A null reply counts as failure and is routed through message 101.
						if (jso == null) {
							handler.sendEmptyMessage(101);
							return;
						}
						if (jso.optInt("ret") == 7) {// 远端设备不在线
							// Posted to the handler because it closes and opens dialogs.
							handler.post(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
									AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
									builder.setTitle(R.string.device_offline_title);
									builder.setMessage(R.string.device_offline);
									builder.setPositiveButton(R.string.ok, null);
									builder.create().show();
								}
							});
							return;
						}
						// Each known cmd picks a status prefix; the 103 message is passed straight
						// to handleMessage instead of being queued, so prefix "X" with prog 40
						// shows "X40%...". An unknown cmd is treated as failure.
						if (jso.has("prog")) {
							String cmd = jso.optString("cmd");
							if (cmd.equals("tping")) {
								int prog = jso.optInt("prog");
								Message msg = handler.obtainMessage(103, prog, 0, getContext().getResources().getString(R.string.dvr_tping));
								handler.handleMessage(msg);
							} else if (cmd.equals("upl")) {
								int prog = jso.optInt("prog");
								Message msg = handler.obtainMessage(103, prog, 0, getContext().getResources().getString(R.string.dvr_upl_photo));
								handler.handleMessage(msg);
							} else if (cmd.equals("capd")) {// 等待tpmsg消息
								int prog = jso.optInt("prog");
								Message msg = handler.obtainMessage(103, prog, 0, getContext().getResources().getString(R.string.wait_tpmsg));
								handler.handleMessage(msg);
							} else {
								handler.sendEmptyMessage(101);
							}
						} else {
							// Final reply: close the dialog and drop any pending failure message;
							// only a "tping" final reply counts as success, anything else posts
							// 101.
							progressDialog.dismiss();
							handler.removeMessages(101);
							if(jso.optString("cmd").equals("tping")) {
								Toast.makeText(getContext(), getContext().getResources().getString(R.string.image_capture_done), Toast.LENGTH_LONG).show();
							} else {
								handler.sendEmptyMessage(101);
							}
						}
					}
				});
				Log.i("Car_MonitorView", "id = "+id);
				// Replaced on every tap so it captures this request's id; closing the dialog calls
				// removeReplyById with id+1.
				progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						WebSocketUtil.getInstance().removeReplyById(id+1);
					}
				});
			}

		});
		// 录像
		findViewById(R.id.monitor_video).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same flow as the photo button, with "vring" as the progress and success command
				// and video strings in the dialog.
				final String sn = checkDeviceAvailable(this, view);
				if (sn.equals("")) return;
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(getContext());
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setTitle(R.string.capturing);
					progressDialog.setMessage(getContext().getString(R.string.fetching_video));
					progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
					progressDialog.setCancelable(false);
				}
				if (!progressDialog.isShowing()) {
					progressDialog.show();
					progressDialog.setMessage(getContext().getResources().getString(R.string.fetching_video));
				}
				final long id = WebSocketUtil.getInstance().sendVideoRecord(sn, new WebSocketUtil.ReplyHandler() {
					@Override
					public void onReply(int flag, JSONObject jso, byte[] data) {
						Log.d("Car_MonitorView", "jso ="+jso);
						if (jso == null) {
							handler.sendEmptyMessage(101);
							return;
						}
						// As for photos, ret 7 ends the request with a dialog shown on the
						// handler.
						if (jso.optInt("ret") == 7) {// 远端设备不在线
							handler.post(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
									AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
									builder.setTitle(R.string.device_offline_title);
									builder.setMessage(R.string.device_offline);
									builder.setPositiveButton(R.string.ok, null);
									builder.create().show();
								}
							});
							return;
						}
						if (jso.has("prog")) {
							String cmd = jso.optString("cmd");
							if (cmd.equals("vring")) {
								int prog = jso.optInt("prog");
								Message msg = handler.obtainMessage(103, prog, 0, getContext().getResources().getString(R.string.dvr_vring));
								handler.handleMessage(msg);
							} else if (cmd.equals("upl")) {
								int prog = jso.optInt("prog");
								Message msg = handler.obtainMessage(103, prog, 0, getContext().getResources().getString(R.string.dvr_upl_video));
								handler.handleMessage(msg);
							} else if (cmd.equals("capd")) {// 等待vrmsg消息
								int prog = jso.optInt("prog");
								Message msg = handler.obtainMessage(103, prog, 0, getContext().getResources().getString(R.string.wait_vrmsg));
								handler.handleMessage(msg);
							} else {
								handler.sendEmptyMessage(101);
							}
						} else {
							// Only a final "vring" reply shows the success toast; other final
							// replies post 101.
							progressDialog.dismiss();
							handler.removeMessages(101);
							if(jso.optString("cmd").equals("vring")) {
								Toast.makeText(getContext(), getContext().getResources().getString(R.string.video_capture_done), Toast.LENGTH_LONG).show();
							} else {
								handler.sendEmptyMessage(101);
							}
						}
					}
				});
				Log.i("Car_MonitorView", "id = "+id);
				progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						WebSocketUtil.getInstance().removeReplyById(id+1);
					}
				});
			}
		});


		// 实况
		findViewById(R.id.monitor_live_preview).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens VideoActivity with the p2p living URI and the serial number as extras; an
				// exception while starting it is printed and otherwise ignored.
				final String sn = checkDeviceAvailable(this, view);
				if (sn.equals("")) return;
				Intent intent=new Intent(getContext(),VideoActivity.class);
				try {
					intent.setDataAndType(Uri.parse("p2p://living"),"video/*");
					intent.putExtra("key_living", true);
					intent.putExtra("key_living_sn", sn);
					getContext().startActivity(intent);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		trackContainer = (RelativeLayout)findViewById(R.id.monitor_track_container);
		radioGroup = (RadioGroup)findViewById(R.id.monitor_radio_group);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Switching to the message tab counts as reading the list, so it stores the read
				// time and hides the badge.
				if(checkedId == R.id.monitor_message) {
					trackContainer.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_exit_right));
					itemList.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_enter_right));
					trackContainer.setVisibility(INVISIBLE);
					itemList.setVisibility(VISIBLE);
					// 更新最后读取时间
					recordLastClickTime();
				} else if(checkedId == R.id.monitor_track) {
					trackContainer.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_enter_left));
					itemList.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_exit_left));
					trackContainer.setVisibility(VISIBLE);
					itemList.setVisibility(INVISIBLE);
					// Leaving the list also leaves selection mode, so the delete menu is not left
					// over for a hidden list.
					if (adapter != null && adapter.isEditMode()) {
						adapter.setAllChecked(false);
						adapter.setEditMode(false);
						refreshOptionsMenu();
					}
				}
			}
		});

		MessageManager.getInstance().addListener(cloudStateListener);
	}

	/**
	 * Invalidating the menu makes the host call onCreateOptionsMenu again, which picks the delete
	 * or normal menu from the adapter's mode.
	 */
	private void refreshOptionsMenu() {
		BaseActivity.invalidateOptionsMenu(this);
	}

	// 设备切换或者打开app时触发
	private void refreshDeviceState() {
		// Runs on activation and after a device is chosen in the bond dialog.
		final CloudStorage cloud = CloudConfig.getCloud();
		DeviceInfo info = CloudConfig.getCloudInfo();
		// 绑定设备的序列号
		String sn = info == null ? "" : info.serialNumber;

		if (info != null && cloud != null) {
			// 设备变化
			if (!lastSn.equals(sn)) {
				// Reloads the first page (start -1, 50 items) only when the bound serial number
				// changed, so the current list and scroll position survive reactivation for the
				// same device.
				ArrayList<CloudMessage> data = cloud.getMessages(info.serialNumber, -1, 50, "alarm");
				adapter = new AlarmMsgAdapter(getContext(), data);
				itemList.setAdapter(adapter);
			}

			// 最后读取时间戳和最新消息时间戳比较，判断是否显示新消息提示小红点
			long tsLastClicked = preferences.getLong("tab_monitor_last_clicked_time", 0);
			CloudMessage lastMessage = null;
			if (adapter.getCount() > 0) {
				// Item 0 is the newest message, since handleAlarmMessage inserts pushed alarms at
				// index 0.
				lastMessage = (CloudMessage) adapter.getItem(0);
			}
			// 服务器上存在消息 & 提示新消息 则显示新消息提示
			if (lastMessage != null && (MessageManager.getInstance().hasMessage(lastMessage)) && lastMessage.sendTime * 1000L > tsLastClicked) {
				monitorMessageButton.showNotify(true);
			} else {
				monitorMessageButton.showNotify(false);
			}
		}

		// 是否可以查看实时画面
		View liveView = findViewById(R.id.monitor_live_preview);
		// Bit 0 of flag gates live preview: flag 3 shows the button, flag 2 hides it.
		if (info != null && ((info.flag&1) == 1)) {// 有直播权限
			liveView.setVisibility(View.VISIBLE);
		} else {
			liveView.setVisibility(View.GONE);
		}
		Log.d("Car_MonitorView", "device flag=" + (info == null ? -1 : info.flag));
		updateTitle();
		// Cleared before lastSn is overwritten, so the comparison still sees the previous device.
		if (!lastSn.equals(sn)) mediaItems.clear();
		lastSn = sn;

		// Moves the GPS subscription to the current device if it changed.
		syncSubscription(true);
	}

	@Override
	public String getTitle() {
		DeviceInfo info = CloudConfig.getCloudInfo();
		String status = "";
		if (info != null) {
			status = (info.online == 0 ? getResources().getString(R.string.setting_cloud_offline) : (info.online == 1 ? getResources().getString(R.string.setting_cloud_online) : getResources().getString(R.string.setting_cloud_standby)));
		}
        return getContext().getString(R.string.car_cloud_notification)+status;
    }

	/**
	 * The stored time is what refreshDeviceState compares against the newest message; commit
	 * writes it before returning.
	 */
	private void recordLastClickTime() {
		long now = System.currentTimeMillis();
		preferencesEditor.putLong("tab_monitor_last_clicked_time", now);
		preferencesEditor.commit();
		monitorMessageButton.showNotify(false);
	}

	@Override
	public void onActivate() {
		super.onActivate();
		if (AppConfig.isTabLayout()) {
			if (PreferenceManager.getDefaultSharedPreferences(getContext())
					.getBoolean("key_monitor_cling", true)) {
				((CarControlActivity)getContext()).showCling(R.id.monitor_cling, null, false, 0);
			}
		}
		refreshDeviceState();

		// 清除报警通知
		NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
            // Removes the notification posted with id 100; handleAlarmMessage cancels the same id
            // when it opens an alarm.
            nm.cancel(100);
        }
    }

	@Override
	public void onActivityDestroy() {
		MessageManager.getInstance().removeListener(cloudStateListener);
		WebSocketUtil.getInstance().removeListener(cloudListener);
		Log.d("Car_MonitorView", "onActivityDestroy:" + this);
	}

	@Override
	public boolean onBackPressed() {
		Log.i("Car_MonitorView", "onBackPressed()");
		// Back first leaves selection mode and consumes the press; false lets the host handle back
		// normally.
		if (adapter != null && adapter.isEditMode()) {
			adapter.setAllChecked(false);
			adapter.setEditMode(false);
			refreshOptionsMenu();
			return true;
		}
		return false;
	}

	// 监听器初始化
	final NoOpDataListener cloudListener = new NoOpDataListener() {
		@Override
		public void onDeviceOnline(String name, int value) {
			// Only status changes for the selected device update the title.
			if (name.equals(CloudConfig.getCloudName())) updateTitle();
		}

		@Override
		public void onConnectionState(int err) {
			// Code 2 empties subscribedSn so syncSubscription sees the current device as new and
			// subscribes again even if the serial number is unchanged; this happens only while the
			// tab is active. Code 0 only refreshes the title.
			if (err == 2) {
				if (isActive()) {
					subscribedSn = "";
					syncSubscription(true);
				}
			} else if (err == 0) {
				updateTitle();
			}
		}

		@Override
		public void onCurrentGps(String sn, GpsPoint point) {
			// Points from other devices are ignored.
			if (CloudConfig.getCloudName().equals(sn)) {
				mediaItems.add(point);
			}
		}

		@Override
		public void onMessage(CloudMessage msg) {
			// Only messages of type "alarm" reach the list.
			if (msg.msgType.equals("alarm")) handleAlarmMessage(msg);
		}
	};

	/**
	 * Refreshes the list when MessageManager reports an alarm, on the handler thread.
	 */
	private MessageManager.MessageListener cloudStateListener = new MessageManager.MessageListener() {
		@Override
		public void onAlarm() {
			super.onAlarm();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (adapter != null) adapter.notifyDataSetChanged();
					// The menu is rebuilt only outside selection mode and while visible, so an
					// active selection menu is left as it is.
					if (adapter == null || !adapter.isEditMode()) {
						if (getVisibility() == VISIBLE) refreshOptionsMenu();
					}
				}
			});
		}
	};

	@Override
	public void onDeactivate() {
		// Drops the GPS subscription so the device stops streaming while the tab is inactive.
		super.onDeactivate();
		syncSubscription(false);
	}

	/**
	 * Does nothing while inactive. It reads the device from cloud.getCurrentDevice, and a nickname
	 * stored in default preferences under the serial number replaces that number in the status
	 * text.
	 */
	void updateTitle() {
		if (!isActive()) return;
		DeviceInfo info = null;
		String deviceSn = "";
		CloudStorage cloud = CloudConfig.getCloud();
		if (cloud != null) info = cloud.getCurrentDevice();
		if (info != null) deviceSn = info.serialNumber;
		if (deviceSn.equals("")) {
			statusText.setText(getContext().getString(R.string.monitor_title)+"("+getContext().getString(R.string.tip_pickup_nodevice_found)+")");
			String title = getResources().getString(R.string.monitor_fragment);
			if (!AppConfig.isTabLayout()) {
				BaseActivity.setActionBarMidtitleAndUpIndicator(this, title);
			} else {
				BaseActivity.setActionBarTitle(this, title);
			}
		} else {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
			String nickname = pref.getString(deviceSn, "");
			if (!nickname.equals("")) deviceSn = nickname;
			String status = info.online == 0 ? getResources().getString(R.string.setting_cloud_offline) : (info.online == 1 ? getResources().getString(R.string.setting_cloud_online) : getResources().getString(R.string.setting_cloud_standby));
			statusText.setText(getContext().getString(R.string.monitor_title)+"-"+deviceSn+status);
			String title = getResources().getString(R.string.monitor_fragment)+status;
			// The mid-title with up indicator is used only when visible and not in tab layout;
			// otherwise the plain action bar title is set.
			if (getVisibility() == VISIBLE && !AppConfig.isTabLayout()) {
				BaseActivity.setActionBarMidtitleAndUpIndicator(this, title);
			} else {
				BaseActivity.setActionBarTitle(this, title);
			}
		}
	}

	void onHandlerMessage(Message msg) {
		switch (msg.what) {
			case 101:
				// Drops queued duplicates, since several failure paths can post 101 for one
				// request.
				handler.removeMessages(101);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(getContext(), getContext().getResources().getString(R.string.image_capture_error), Toast.LENGTH_LONG).show();
				break;
			case 100:
				Log.d("Car_MonitorView", "Trigger more msg");
				// Pages backwards from the oldest loaded message: with 50 items, last is the
				// sendTime of item 49 and up to 50 more are requested from there; an empty list
				// requests from -1.
				if (adapter == null) return;
				List<CloudMessage> data = adapter.getItems();
				if (data == null) return;
				long last = -1;
				if (data.size() > 0) {
					last = data.get(data.size() - 1).sendTime;
				}
				CloudStorage cloud = CloudConfig.getCloud();
				if (cloud != null) {
					String deviceSn = CloudConfig.getCloudName();
					if (deviceSn.equals("")) return;
					ArrayList<CloudMessage> more = cloud.getMessages(deviceSn, last, 50, "alarm");
					adapter.getItems().addAll(more);
					adapter.notifyDataSetChanged();
				}
				// If the list is still empty there is nothing to select, so selection mode is
				// ended.
				if (data.size() == 0) {
					adapter.setAllChecked(false);
					adapter.setEditMode(false);
					refreshOptionsMenu();
				}
				break;
			case 103:
				String text =(String) msg.obj;
				int prog =msg.arg1;
				// The text only changes while the dialog is up; a late progress reply after
				// dismissal is ignored.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.setMessage(text+prog+"%...");
				}
				break;
		}
	}

	public MonitorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MonitorView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	/**
	 * Must run before pushes are expected; onActivityDestroy removes the same listener.
	 */
	@Override
	public void onActivityCreate(Bundle params) {
		// 添加实时监听查看服务器请求，允许服务器推送数据信息
		WebSocketUtil.getInstance().addListener(cloudListener);
	}

	private void handleAlarmMessage(CloudMessage msg) {
		// Alarms from any device other than the selected one, or arriving before a list exists,
		// are dropped.
		if (!CloudConfig.getCloudName().equals(msg.from)) return;
		if (adapter == null) return;
		adapter.insertItem(0, msg);
		adapter.notifyDataSetChanged();

		// A pushed alarm while a capture dialog is open may be the result of that capture.
		if (progressDialog != null && progressDialog.isShowing()) {
			String text = "";
			int alarmType = -1;
			try {
				JSONObject jso = new JSONObject(msg.content);
				if (jso.has("alarmType")) {
					alarmType = jso.getInt("alarmType");
					// alarmType 0, 1, 4 and 5 map to local strings; other types fall back to the
					// message's own "text" field.
					if (alarmType == 0) {
						text = getResources().getString(R.string.start_alarm);
					} else if (alarmType == 1) {
						text = getResources().getString(R.string.shake_alarm);
					} else if (alarmType == 4) {
						text = getResources().getString(R.string.image_alarm);
					} else if (alarmType == 5) {
						text = getResources().getString(R.string.video_alarm);
					}
				}
				if (text.length() == 0) {
					text = jso.optString("text"); // 自定义的报警处理
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A match on one of these keywords or on type 4 or 5 closes the dialog and opens the
			// alarm detail, which also marks the list as read.
			if (text.contains("拍照") || text.contains("录制") || text.contains("Detail") || alarmType == 4 || alarmType == 5) {
				progressDialog.dismiss();
				// 清除报警通知
				NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(100);
				Intent intent = new Intent(getContext(), AlarmDetailActivity.class);
				intent.putExtra("key_msg_id", msg.id);
				getContext().startActivity(intent);
				// 点击表示已读
				recordLastClickTime();
			}
		}
	}
	@Override
	public void onTrackLoaded(List<GpsPoint> track) {

	}
	@Override
	public void onTrackLoadStart() {

	}

	/**
	 * Keeps at most one GPS subscription. Example: subscribed "A" and current "B" sends (A, 0)
	 * then (B, 1); no current device unsubscribes A; a current device equal to subscribedSn sends
	 * nothing.
	 */
	void syncSubscription(boolean enable) {
		if (!enable) {
			if (!subscribedSn.isEmpty()) {
				WebSocketUtil.getInstance().subscribeGps(subscribedSn, 0);
				subscribedSn = "";
			}
			return;
		}
		String sn = CloudConfig.getCloudName();
		if (sn.isEmpty()) {
			if (!subscribedSn.isEmpty()) {
				WebSocketUtil.getInstance().subscribeGps(subscribedSn, 0);
				subscribedSn = "";
			}
		} else if (!sn.equals(subscribedSn)) {
			if (!subscribedSn.isEmpty()) {
				WebSocketUtil.getInstance().subscribeGps(subscribedSn, 0);
			}
			subscribedSn = sn;
			WebSocketUtil.getInstance().subscribeGps(subscribedSn, 1);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu) {
		if (adapter != null && adapter.isEditMode()) {
			if (adapter != null) {
                menuInflater.inflate(R.menu.message_delete, menu);
                MenuItem item = menu.findItem(R.id.message_select);
                if (adapter.isAllChecked()) {
                    item.setIcon(R.drawable.unselect_all);
                } else {
                    item.setIcon(R.drawable.select_all);
                }
            }
		} else {
			menuInflater.inflate(R.menu.monitor_menu, menu);
			List<ChatRecord> list = MessageManager.getInstance().getMessages().get(1);
			CloudStorage cloud = CloudConfig.getCloud();
			ArrayList<DeviceInfo> deviceList = null;
			if (cloud != null) deviceList = cloud.getDevices();
			if (list != null && list.size() > 0 && deviceList != null && deviceList.size() > 1) {
				// Posted so the badge is applied after the menu has been inflated.
				handler.post(new Runnable() {
					@Override
					public void run() {
						DeviceDialogs.showUnreadBadge(getContext(), R.id.monitor_device);
					}
				});
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if(menuItem.getItemId() == R.id.monitor_device) {
			DeviceDialogs.showBondDialog(getContext(), 1, new DeviceDialogs.BondCallback() {
				@Override
				public void onBondSelected(CloudDeviceItem item) {
					// Choosing a device reloads the list, badge, live button and GPS subscription.
					refreshDeviceState();
				}
			});
			return true;
		} else if (menuItem.getItemId() == R.id.message_delete) {
			adapter.deleteChecked();
			// Below one page the scroll trigger (50 items) can never fire, so the next page is
			// requested here instead.
			if (adapter.getItems().size() <= 49) {
				handler.removeMessages(100);
				handler.sendEmptyMessageDelayed(100, 500);
			}
			return true;
		} else if (menuItem.getItemId() == R.id.message_select) {
			if (adapter.isAllChecked()) {
				adapter.setAllChecked(false);
			} else {
				adapter.setAllChecked(true);
			}
			refreshOptionsMenu();
			return true;
		}
		return false;
	}

	private String checkDeviceAvailable(View.OnClickListener listener, View view) {
		// Returns the serial number only for a known device that is not offline; otherwise it
		// informs the user and returns "".
		final DeviceInfo info = CloudConfig.getCloudInfo();
		if (info == null) {
			Toast.makeText(getContext(), getContext().getResources().getString(R.string.tip_pickup_nodevice_found), Toast.LENGTH_SHORT).show();
			return "";
		}
		if (info.online == 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.device_offline_title);
					builder.setMessage(R.string.device_offline);
					builder.setPositiveButton(R.string.ok, null);
					builder.create().show();
				}
			});
			return "";
		}
		return info.serialNumber;
	}
}
