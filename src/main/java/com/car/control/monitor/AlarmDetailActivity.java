/*
 * Shows one alarm message from cloud storage: the sending device, the alarm title and time, its
 * position on a map with a reverse-geocoded address, and up to five camera captures (front, rear,
 * inside, left, right) as photo or video thumbnails. loadAlarmDetail reads the message by row id
 * and hands it to AlarmMsgManager, which reports paths back through onPhotoUrls and onVideoUrls.
 * Download events from DownloadManager and thumbnail events from MediaLoader arrive through the
 * other listener methods. Every event is routed to a camera slot by the first letter of a task tag
 * or file name: F, B, I, L or R. Progress and delayed retries pass through ActivityHandler so view
 * changes run on the main thread, and each finished download is written back into the message JSON
 * and CloudStorage.
 */
package com.car.control.monitor;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.car.cloud.CloudMessage;
import com.car.cloud.CloudStorage;
import com.car.cloud.WebSocketUtil;
import com.car.common.MediaLoader;
import com.car.common.map.BaiduMapTrackView;
import com.car.common.map.MapTrackView;
import com.car.control.BaseActivity;
import com.car.control.browser.PhotoActivity;
import com.car.control.browser.VideoActivity;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.MessageManager;
import com.car.control.util.DownloadManager;
import com.car.control.util.DownloadTask;
import com.media.tool.GpsPoint;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the photo and video path callbacks, the reverse-geocode listener, the thumbnail
 * listener and the download listener, so one instance receives every event for the alarm it shows.
 * The five camera slots each follow the same sequence: tip text, then capture image, then video
 * badge.
 */
public class AlarmDetailActivity extends BaseActivity implements
		AlarmMsgManager.PhotoUrlCallback, AlarmMsgManager.VideoUrlCallback, OnGetGeoCoderResultListener,
		MediaLoader.MediaLoadListener, DownloadManager.DownloadListener {
	private static final String TAG = "AlarmDetailActivity";

	/**
	 * Created in onCreate by MapTrackView.create and added to the bmapView container; its
	 * lifecycle calls are forwarded from this activity's onCreate, onResume, onPause and
	 * onDestroy.
	 */
	private MapTrackView mapView;
	private TextView alarmDeviceText;
	private TextView alarmTitleText;
	private TextView alarmTimeText;
	private ImageView frontCaptureView;
	private ImageView rearCaptureView;
	private ImageView insideCaptureView;
	private ImageView leftCaptureView;
	private ImageView rightCaptureView;
	/**
	 * Badge drawn over a capture thumbnail when the slot holds a video. onPhotoUrls hides it again
	 * when a local photo path arrives for that slot.
	 */
	private ImageView frontVideoIcon;   //视频图标
	private ImageView rearVideoIcon;
	private ImageView insideVideoIcon;
	private ImageView leftVideoIcon;
	private ImageView rightVideoIcon;
	/**
	 * Tip texts show "downloading", a percentage or "none" while the matching capture view is
	 * hidden; they are hidden once a thumbnail is drawn.
	 */
	private TextView frontTipsText;
	private TextView rearTipsText;
	private TextView insideTipsText;
	private TextView leftTipsText;
	private TextView rightTipsText;
	/**
	 * Wrappers hold a whole camera slot. Hiding one removes the slot from the layout when that
	 * camera has nothing to show.
	 */
	private LinearLayout frontCaptureWrapper;
	private LinearLayout rearCaptureWrapper;
	private LinearLayout insideCaptureWrapper;
	private LinearLayout leftCaptureWrapper;
	private LinearLayout rightCaptureWrapper;

	/**
	 * The message currently shown, set near the end of loadAlarmDetail. onEnd reads and rewrites
	 * its content, so it must be set before any download finishes.
	 */
	private CloudMessage alarmMessage;
	/**
	 * Image paths start empty, and an empty path counts as "no capture". They may also hold a
	 * remote URL starting with "http", a local file path, or the marker "no_mapping_key" set after
	 * retries run out.
	 */
	private String frontImagePath = "";
	private String rearImagePath = "";
	private String insideImagePath = "";
	private String leftImagePath = "";
	private String rightImagePath = "";
	
	/**
	 * Video paths follow the same rules as the image paths above. The click handlers only act on
	 * values ending in .mp4.
	 */
	private String frontVideoPath = "";
	private String rearVideoPath = "";
	private String insideVideoPath = "";
	private String leftVideoPath = "";
	private String rightVideoPath = "";
	
	/**
	 * Only created when the map is a BaiduMapTrackView, so it stays null for other map types and
	 * every use is guarded.
	 */
	private GeoCoder geoCoder;
	
	/**
	 * Counts the downloads started for each camera slot; onStart increments them by tag prefix. A
	 * photo and a video with the same prefix share one counter. loadAlarmDetail resets all five to
	 * zero for each new message.
	 */
	private int frontDownloadCount = 0;
	private int rearDownloadCount = 0;
	private int insideDownloadCount = 0;
	private int leftDownloadCount = 0;
	private int rightDownloadCount = 0;
	
	/**
	 * The values in the "what" field of handler messages. Progress codes carry the percent in
	 * arg1, and MSG_DOWNLOAD_START carries a DownloadTask in obj.
	 */
	private static final int MSG_FRONT_DOWNLOAD_PROGRESS = 256;
	private static final int MSG_REAR_DOWNLOAD_PROGRESS = 257;
	private static final int MSG_DOWNLOAD_START = 258;
	private static final int MSG_INSIDE_DOWNLOAD_PROGRESS = 259;
	private static final int MSG_LEFT_DOWNLOAD_PROGRESS = 260;
	private static final int MSG_RIGHT_DOWNLOAD_PROGRESS = 261;
	
	/**
	 * Created in the field initializer while the activity is constructed on the main thread, so
	 * its messages and the delayed map runnables run on the UI thread.
	 */
	private Handler messageHandler = new ActivityHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_alarm_detail);

		ActionBar bar = getActionBar();
		if (bar != null) {
			// Styles the action bar and sets a mid title with an up indicator labelled with the
			// monitor screen name; skipped when the theme provides no action bar.
			Drawable d = getResources().getDrawable(R.drawable.action_bar);
			bar.setBackgroundDrawable(d);
			setActionBarMidtitleAndUpIndicator(this, getTitle().toString(),
					getString(R.string.monitor_fragment));
		}
		
		alarmDeviceText = (TextView) findViewById(R.id.alarm_device);
		alarmTitleText = (TextView) findViewById(R.id.alarm_title);
		alarmTimeText = (TextView) findViewById(R.id.alarm_time);
		frontCaptureView = (ImageView) findViewById(R.id.front_capture);
		rearCaptureView = (ImageView) findViewById(R.id.rear_capture);
		insideCaptureView = (ImageView) findViewById(R.id.inside_capture);
		leftCaptureView = (ImageView) findViewById(R.id.left_capture);
		rightCaptureView = (ImageView) findViewById(R.id.right_capture);
		
		frontVideoIcon = (ImageView) findViewById(R.id.item_type_video_front);
		insideVideoIcon = (ImageView) findViewById(R.id.item_type_video_inside);
		rearVideoIcon = (ImageView) findViewById(R.id.item_type_video_rear);
		leftVideoIcon = (ImageView) findViewById(R.id.item_type_video_left);
		rightVideoIcon = (ImageView) findViewById(R.id.item_type_video_right);

		frontTipsText = (TextView) findViewById(R.id.front_tips);
		rearTipsText = (TextView) findViewById(R.id.rear_tips);
		insideTipsText = (TextView) findViewById(R.id.inside_tips);
		leftTipsText = (TextView) findViewById(R.id.left_tips);
		rightTipsText = (TextView) findViewById(R.id.right_tips);

		frontCaptureWrapper = (LinearLayout) findViewById(R.id.front_capture_wrapper);
		rearCaptureWrapper = (LinearLayout) findViewById(R.id.rear_capture_wrapper);
		insideCaptureWrapper = (LinearLayout) findViewById(R.id.inside_capture_wrapper);
		leftCaptureWrapper = (LinearLayout) findViewById(R.id.left_capture_wrapper);
		rightCaptureWrapper = (LinearLayout) findViewById(R.id.right_capture_wrapper);
		
		// The map view is built in code and added to the bmapView RelativeLayout rather than
		// inflated. mapView.onCreate receives the saved state before the view is attached.
		mapView = MapTrackView.create(this);
		mapView.onCreate(savedInstanceState);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.bmapView);
		rl.addView(mapView);
		mapView.setShowCarInfo(false);
		
		// Reverse geocoding is only set up for the Baidu map implementation; results arrive in
		// onGetReverseGeoCodeResult on this activity.
		if (mapView instanceof BaiduMapTrackView) {
			// 初始化搜索模块，注册事件监听
			geoCoder = GeoCoder.newInstance();
			geoCoder.setOnGetGeoCodeResultListener(this);
		}

		// The first message is loaded here; later messages for the same instance come through
		// onNewIntent.
		Intent intent = getIntent();
		if (intent != null) {
			loadAlarmDetail(intent);
		}
		// Registered after loading, and removed again in onDestroy; until then
		// onThumbnailCacheDone receives thumbnails MediaLoader finishes in the background.
		MediaLoader.getInstance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MediaLoader.getInstance().removeListener(this);
		// Drops pending progress updates, queued retry downloads and the delayed map pause or
		// resume runnables. Without this, a runnable posted 500 ms earlier could call into mapView
		// after mapView.onDestroy below.
		messageHandler.removeCallbacksAndMessages(null);
		if (geoCoder != null) {
			geoCoder.destroy();
		}
		mapView.onDestroy();
	}

	/**
	 * Both checks run independently. If the front slot has a local .jpg and a .mp4 path, the photo
	 * viewer starts first and then the video player. Remote URLs and the "no_mapping_key" marker
	 * match neither suffix, so a tap does nothing until a download finishes.
	 */
	public void onFrontCaptureClick(View v) {
		if (frontImagePath != null && frontImagePath.endsWith(".jpg")) {
			openPhotoViewer(frontImagePath);
		}
		
		if (frontVideoPath != null && frontVideoPath.endsWith(".mp4")) {
			openVideoPlayer(frontVideoPath);
		}
	}

	/**
	 * Forward geocoding is never requested, so this callback has nothing to do.
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A null result or any error code leaves the address text unchanged, and the error is only
		// logged.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Log.d(TAG, "onGetReverseGeoCodeResult: error:" + (result == null ? "null" : result.error));
			return;
		}
		String title = "";
		// Uses the name of the first nearby POI when the list has a non-null first entry;
		// otherwise the title stays empty and only the address is shown.
		if (result.getPoiList() != null && result.getPoiList().size() > 0 && result.getPoiList().get(0) != null) {
			title = result.getPoiList().get(0).name;
		}
		String address = result.getAddress();
		Log.d(TAG, "address:" + address + ", title:" + title);
		TextView tvAddress = (TextView)findViewById(R.id.tvAddress);
		// The address and the POI name are joined with no separator. For example, address "X Road"
		// and title "Y Park" display as "X RoadY Park".
		tvAddress.setText(String.format("%s%s", address, title));
	}

	public void onInsideCaptureClick(View v) {
		if (insideImagePath != null && insideImagePath.endsWith(".jpg")) {
			openPhotoViewer(insideImagePath);
		}
		
		if (insideVideoPath != null && insideVideoPath.endsWith(".mp4")) {
			openVideoPlayer(insideVideoPath);
		}
	}

	public void onLeftCaptureClick(View v) {
		if (leftImagePath != null && leftImagePath.endsWith(".jpg")) {
			openPhotoViewer(leftImagePath);
		}
		if (leftVideoPath != null && leftVideoPath.endsWith(".mp4")) {
			openVideoPlayer(leftVideoPath);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent()");
		// Reloads the screen for the message id in the new intent. loadAlarmDetail resets the
		// download counters and capture views itself.
		loadAlarmDetail(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow behaves like Back. The method returns true for every item, so no menu item
		// reaches the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The map pause and the location shutdown run 500 ms after the activity pauses, on the UI
		// handler. onDestroy clears the handler so this cannot run after the map is destroyed.
		messageHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mapView.onPause();
				mapView.setLocationEnabled(false);
			}
		}, 500);
	}

	public void onRearCaptureClick(View v) {
		if (rearImagePath != null && rearImagePath.endsWith(".jpg")) {
			openPhotoViewer(rearImagePath);
		}
		
		if (rearVideoPath != null && rearVideoPath.endsWith(".mp4")) {
			openVideoPlayer(rearVideoPath);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Mirrors onPause: the map resumes and location is turned back on 500 ms after the
		// activity resumes.
		messageHandler.postDelayed(new Runnable() {
			public void run() {
				mapView.onResume();
				mapView.setLocationEnabled(true);
			}
		}, 500);
	}

	public void onRightCaptureClick(View v) {
		if (rightImagePath != null && rightImagePath.endsWith(".jpg")) {
			openPhotoViewer(rightImagePath);
		}
		if (rightVideoPath != null && rightVideoPath.endsWith(".mp4")) {
			openVideoPlayer(rightVideoPath);
		}
	}
	
	/**
	 * Splits the path at the last '/' into the directory and file name extras PhotoActivity
	 * expects. For example, "/dir/sub/x.jpg" gives directory "/dir/sub" and current file "x.jpg".
	 */
	private void openPhotoViewer(String filePath) {
		if (filePath == null)
			return;
		
		int index = filePath.lastIndexOf("/");
		String fileName = filePath.substring(index + 1);
		String dirPath = filePath.substring(0, index);
		
		Intent intent = new Intent(this, PhotoActivity.class);
		intent.putExtra("key_photo_path", dirPath);
		intent.putExtra("key_photo_current", fileName);
		
		// A failure to start the viewer is only logged, so a tap never crashes this screen.
		try {
			startActivity(intent);		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void openVideoPlayer(String filePath) {
		if (filePath == null) {
			return;
		}	
		File file = new File(filePath);
		Intent intent = new Intent(this, VideoActivity.class);
		intent.setDataAndType(Uri.fromFile(file), "video/*");  
		try {
			startActivity(intent);		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called only by ActivityHandler on the main thread. Progress codes rewrite the slot's tip
	 * text with the percent from arg1; front, rear and inside use "text 42%", while left and right
	 * use the format "%s %d %%", giving "text 42 %". MSG_DOWNLOAD_START queues a retry task built
	 * in onEnd once its one-second delay has passed.
	 */
	void updateCaptureProgress(Message msg) {
		switch(msg.what) {
		case MSG_FRONT_DOWNLOAD_PROGRESS:
			frontTipsText.setText(getString(R.string.alarm_capture_downloading)
					+ " " + msg.arg1 + "%");
			break;
		case MSG_REAR_DOWNLOAD_PROGRESS:
			rearTipsText.setText(getString(R.string.alarm_capture_downloading)
					+ " " + msg.arg1 + "%");
			break;
		case MSG_INSIDE_DOWNLOAD_PROGRESS:
			insideTipsText
					.setText(getString(R.string.alarm_capture_downloading)
							+ " " + msg.arg1 + "%");
			break;
		case MSG_LEFT_DOWNLOAD_PROGRESS:
			leftTipsText.setText(String.format(Locale.getDefault(),
					"%s %d %%", getString(R.string.alarm_capture_downloading), msg.arg1));
			break;
		case MSG_RIGHT_DOWNLOAD_PROGRESS:
			rightTipsText.setText(String.format(Locale.getDefault(),
					"%s %d %%", getString(R.string.alarm_capture_downloading), msg.arg1));
			break;
		case MSG_DOWNLOAD_START:
			DownloadTask task = (DownloadTask) msg.obj;
			DownloadManager.getInstance().enqueue(task);
			break;
		}
	}
	
	@Override
	public void onVideoUrls(String... paths) {
		Log.i(TAG, "filePathNotifyVideo");
		this.frontVideoPath = paths[0];
		this.rearVideoPath = paths[1];
		this.insideVideoPath = paths[2];
		this.leftVideoPath = paths[3];
		this.rightVideoPath = paths[4];
		
		runOnUiThread(new Runnable () {
			@Override
			public void run() {
				
				// A null or empty path, or the "no_mapping_key" marker, hides the whole slot. A
				// path starting with "http" is left showing the downloading tip until a finished
				// download calls this method again with a local path.
				if (frontVideoPath == null || frontVideoPath.length() == 0) {
					frontTipsText.setText(R.string.alarm_capture_none);
					frontCaptureWrapper.setVisibility(View.GONE);
				
				}  else {
					if (frontVideoPath.equals("no_mapping_key")) {    //代表服务器上无此文件
						frontTipsText.setText(R.string.alarm_capture_none);
						frontCaptureWrapper.setVisibility(View.GONE);
					} else if (!frontVideoPath.startsWith("http")) {
						// loadBitmap with the path as both url and key returns a thumbnail only if
						// one is already available. On null, nothing changes here, and the image
						// is drawn later when MediaLoader calls onThumbnailCacheDone with the same
						// path.
						final String path = frontVideoPath;
						Bitmap bitmap = MediaLoader.getInstance().loadBitmap(path, path,
								MediaLoader.TYPE_THUMBNAIL);
						if (bitmap != null) {
							frontCaptureView.setVisibility(View.VISIBLE);
							frontCaptureView.setImageBitmap(bitmap);
							frontTipsText.setVisibility(View.GONE);
							frontVideoIcon.setVisibility(View.VISIBLE);
						}
					}
				}
				
				if (rearVideoPath == null || rearVideoPath.length() == 0) {
					rearTipsText.setText(R.string.alarm_capture_none);
					rearCaptureWrapper.setVisibility(View.GONE);
				}else {
					if (rearVideoPath.equals("no_mapping_key")) {  //代表服务器上无此文件
						rearTipsText.setText(R.string.alarm_capture_none);
						rearCaptureWrapper.setVisibility(View.GONE);
					} else if(! rearVideoPath.startsWith("http")) {
						final String path = rearVideoPath;
						final Bitmap bitmap = MediaLoader.getInstance().loadBitmap(path, path, MediaLoader.TYPE_THUMBNAIL);
						if (bitmap != null) {
							rearCaptureView.setVisibility(View.VISIBLE);
							rearCaptureView.setImageBitmap(bitmap);
							rearTipsText.setVisibility(View.GONE);
							rearVideoIcon.setVisibility(View.VISIBLE);
						}
					}
				}		
				
				if (insideVideoPath == null || insideVideoPath.length() == 0) {
					insideTipsText.setText(R.string.alarm_capture_none);
					insideCaptureWrapper.setVisibility(View.GONE);
				} else {
					if (insideVideoPath.equals("no_mapping_key")) {
						insideTipsText.setText(R.string.alarm_capture_none);
						insideCaptureWrapper.setVisibility(View.GONE);
					} else if (!insideVideoPath.startsWith("http")) {
						final String path = insideVideoPath;
						final Bitmap bitmap = MediaLoader.getInstance().loadBitmap(path, path, MediaLoader.TYPE_THUMBNAIL);
						if (bitmap != null) {
							insideCaptureView.setVisibility(View.VISIBLE);
							insideCaptureView.setImageBitmap(bitmap);
							insideTipsText.setVisibility(View.GONE);
							insideVideoIcon.setVisibility(View.VISIBLE);
						}
					}
				}
				
				// The left branch uses a flat else-if chain, but it makes the same three-way
				// choice as the nested form used by the other slots.
				if (leftVideoPath == null || leftVideoPath.length() == 0) {
					leftTipsText.setText(R.string.alarm_capture_none);
					leftCaptureWrapper.setVisibility(View.GONE);
				} else if (leftVideoPath.equals("no_mapping_key")){
					leftTipsText.setText(R.string.alarm_capture_none);
					leftCaptureWrapper.setVisibility(View.GONE);
				} else  if (!leftVideoPath.startsWith("http")) {
					final String path = leftVideoPath;
					final Bitmap bitmap = MediaLoader.getInstance().loadBitmap(path, path, MediaLoader.TYPE_THUMBNAIL);
					if (bitmap != null) {
						leftCaptureView.setVisibility(View.VISIBLE);
						leftCaptureView.setImageBitmap(bitmap);
						leftTipsText.setVisibility(View.GONE);
						leftVideoIcon.setVisibility(View.VISIBLE);
					}
				}
	
				if (rightVideoPath == null || rightVideoPath.length() == 0) {
					rightTipsText.setText(R.string.alarm_capture_none);
					rightCaptureWrapper.setVisibility(View.GONE);
				} else {
					if (rightVideoPath.equals("no_mapping_key")) {
						rightTipsText.setText(R.string.alarm_capture_none);
						rightCaptureWrapper.setVisibility(View.GONE);
					} else if (!rightVideoPath.startsWith("http")) {
						final String path = rightVideoPath;
						final Bitmap bitmap = MediaLoader.getInstance().loadBitmap(path, path, MediaLoader.TYPE_THUMBNAIL);
						if (bitmap != null) {
							rightCaptureView.setVisibility(View.VISIBLE);
							rightCaptureView.setImageBitmap(bitmap);
							rightTipsText.setVisibility(View.GONE);
							rightVideoIcon.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
	}

	private void loadAlarmDetail(Intent intent) {
		// A missing "key_msg_id" extra yields -1, so the screen stays as it is unless a valid row
		// id is given.
		final long rowId = intent.getLongExtra("key_msg_id", -1);
		if (rowId < 0) {
			return;
		}
		
		WebSocketUtil client = WebSocketUtil
				.getInstance();
		// Without a WebSocketUtil instance the activity closes itself instead of showing a
		// message.
		if (client == null) {
			finish();
			return;
		}
		CloudStorage cloudDb = CloudConfig.getCloud();
		CloudMessage msg = null;
		if (cloudDb != null) {
			msg = cloudDb.getMessage(rowId);
		}
		// Returns before any views are changed when the cloud store is missing or holds no row for
		// this id.
		if (msg == null) {
			Log.e(TAG, "Msg of rowId:" + rowId + " is null");
			return;
		}
		
		// Takes the message out of MessageManager as soon as it is opened. Then all five retry
		// counters go back to zero so attempts for a previous message do not count against this
		// one.
		MessageManager.getInstance().removeMessage(msg);
		frontDownloadCount = rearDownloadCount = insideDownloadCount = leftDownloadCount = rightDownloadCount = 0;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String key = msg.from;
		// A device alias is looked up in the default SharedPreferences under the sender id; when
		// none is stored or it is empty, the raw sender id is shown.
		String alias = pref.getString(key, null);
		if (alias != null && alias.length() > 0) {
			alarmDeviceText.setText(alias);
		} else {
			alarmDeviceText.setText(msg.from);
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// sendTime is in seconds; the 1000L literal makes the product a long before it reaches the
		// Date constructor, which takes milliseconds.
		String s = sdf.format(new Date(msg.sendTime * 1000L));
		alarmTimeText.setText(s);		
		
		try {
			JSONObject jso = new JSONObject(msg.content);
			Log.d(TAG, "refreshMsgDetail: jso:" + msg.content);
			
			// Types 0, 1, 4 and 5 map to fixed string resources; any other type falls back to the
			// message's own "text" field. Messages without "alarmType" always use "text".
			if(jso.has("alarmType")) {
	            int alarmType = jso.getInt("alarmType");
	            String alarmText = "";
	            if(alarmType == 0) {
	                alarmText =  getResources().getString(R.string.start_alarm);
	            }
	            else if(alarmType == 1) {
	                alarmText =  getResources().getString(R.string.shake_alarm);
	            }
	            else if(alarmType == 4) {
	            	alarmText =  getResources().getString(R.string.image_alarm);
	            }
	            else if (alarmType == 5) {
	            	alarmText = getResources().getString(R.string.video_alarm);
	            }
	            else {
	                alarmText =  jso.optString("text");
	            }
	            alarmTitleText.setText(alarmText);
	        }
			else {
				String title = jso.optString("text");
				if (title != null) {
					alarmTitleText.setText(title);
				}
			}
			
			// getInt throws when "lat" or "lng" is missing. The catch below absorbs that, so the
			// capture reset and the file download after the try block still run. Values are
			// degrees times one million, so 31230416 becomes 31.230416.
			int lat = jso.getInt("lat");
			int lng = jso.getInt("lng");
			// Both values at 0 means there is no position, which skips the map and the address
			// lookup.
			if (lat != 0 || lng != 0) {
				double la = lat / (double) 1000000;
				double lo = lng / (double) 1000000;
				int coordtype = jso.optInt("coordtype");
				
				LatLng desLatLng = new LatLng(la, lo);
				// Only the reverse-geocode point is converted, from either GPS or COMMON
				// coordinates. A missing "coordtype" reads as 0 via optInt. The map below gets the
				// unconverted degrees together with coordType.
				if (coordtype == GpsPoint.GPS_COORD) {
					CoordinateConverter converter = new CoordinateConverter();
					converter.from(CoordinateConverter.CoordType.GPS);
					converter.coord(desLatLng);
					desLatLng = converter.convert();
				} else if (coordtype == GpsPoint.COMMON_COORD) {
					CoordinateConverter converter = new CoordinateConverter();
					converter.from(CoordinateConverter.CoordType.COMMON);
					converter.coord(desLatLng);
					desLatLng = converter.convert();
				}
					
				GpsPoint gp = new GpsPoint();
				gp.latitude = la;
				gp.longitude = lo;
				gp.coordType = coordtype;
				mapView.setGpsWithRecenter(gp, true);
				if (geoCoder != null) {
					geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
							.location(desLatLng));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
		// Every slot is reset to a hidden capture with a "downloading" tip before the fetch
		// starts, so results from an earlier message do not stay on screen.
		frontCaptureView.setVisibility(View.GONE);
		frontTipsText.setVisibility(View.VISIBLE);
		frontTipsText.setText(R.string.alarm_capture_downloading);

		rearCaptureView.setVisibility(View.GONE);
		rearTipsText.setVisibility(View.VISIBLE);
		rearTipsText.setText(R.string.alarm_capture_downloading);

		insideCaptureView.setVisibility(View.GONE);
		insideTipsText.setVisibility(View.VISIBLE);
		insideTipsText.setText(R.string.alarm_capture_downloading);

		leftCaptureView.setVisibility(View.GONE);
		leftTipsText.setVisibility(View.VISIBLE);
		leftTipsText.setText(R.string.alarm_capture_downloading);

		rightCaptureView.setVisibility(View.GONE);
		rightTipsText.setVisibility(View.VISIBLE);
		rightTipsText.setText(R.string.alarm_capture_downloading);
		// alarmMessage must be set before downloadFiles, because onEnd can be called for this
		// message as soon as downloads begin. The activity is passed for each callback role it
		// implements.
		alarmMessage = msg;
		AlarmMsgManager.init();
		AlarmMsgManager.getInstance().downloadFiles(msg, this, this, this);
	}
	
	@Override
	public void onThumbnailCacheDone(String url, String key, int type,
			Bitmap bitmap) {
		Log.i(TAG, "onThumbnailCacheDone:url = " + url 
				+ " ,key= " + key 
				+ " ,type = " + type 
				+ " ,bitmap = " + bitmap);
		
		if (type == MediaLoader.TYPE_THUMBNAIL
				&& (	frontImagePath != null 
						&& frontImagePath.equals(url)
						|| rearImagePath != null
						&& rearImagePath.equals(url)
						|| insideImagePath != null 
						&& insideImagePath.equals(url)
						|| frontVideoPath != null 
						&& frontVideoPath.equals(url)
						|| rearVideoPath  != null
						&& rearVideoPath.equals(url)
						|| insideVideoPath != null 
						&& insideVideoPath.equals(url)
						|| url.equals(leftImagePath)
						|| url.equals(rightImagePath)
						|| url.equals(leftVideoPath)
						|| url.equals(rightVideoPath))) {
			// Takes the single character 22 positions from the end of the url as the slot letter,
			// so the url must be at least 22 characters long. For a 40-character url this is
			// substring(18, 19).
			int length = url.length();
			String temp = url.substring(length - 22, length - 21);     //temp为路径所在的位置表示
			if (bitmap != null) {
				if(temp.equals("F")) {
					frontTipsText.setVisibility(View.GONE);
					frontCaptureView.setVisibility(View.VISIBLE);
					// For front and rear, a url containing "jpg" is drawn from the file itself
					// through setImageURI instead of using the delivered thumbnail. All other
					// slots and all videos use the bitmap.
					if(!url.contains("jpg")) {
						frontCaptureView.setImageBitmap(bitmap);
					} else {
						frontCaptureView.setImageURI(Uri.fromFile(new File(url))); //处理大图像
					}
					if(url.endsWith("mp4")) {
						frontVideoIcon.setVisibility(View.VISIBLE);
					}
				}
				
				if(temp.equals("B")) {
					rearTipsText.setVisibility(View.GONE);
					rearCaptureView.setVisibility(View.VISIBLE);
					if(!url.contains("jpg")) {
						rearCaptureView.setImageBitmap(bitmap);
					} else {
						rearCaptureView.setImageURI(Uri.fromFile(new File(url)));  //处理大图像
					}
					if(url.endsWith("mp4")) {
						rearVideoIcon.setVisibility(View.VISIBLE);	
					}
				}
				
				if(temp.equals("I")) {
					insideTipsText.setVisibility(View.GONE);
					insideCaptureView.setVisibility(View.VISIBLE);
					insideCaptureView.setImageBitmap(bitmap);
					if(url.endsWith("mp4")) {
						insideVideoIcon.setVisibility(View.VISIBLE);
					}
				}
				
				if(temp.equals("L")) {
					leftTipsText.setVisibility(View.GONE);
					leftCaptureView.setVisibility(View.VISIBLE);
					leftCaptureView.setImageBitmap(bitmap);
					if(url.endsWith("mp4")) {
						leftVideoIcon.setVisibility(View.VISIBLE);
					}
				}
				
				if(temp.equals("R")) {
					rightTipsText.setVisibility(View.GONE);
					rightCaptureView.setVisibility(View.VISIBLE);
					rightCaptureView.setImageBitmap(bitmap);
					if(url.endsWith("mp4")) {
						rightVideoIcon.setVisibility(View.VISIBLE);
					}
				}
				
			} else {
				// A null bitmap means the thumbnail could not be produced, so the matching slot
				// shows "none" and its wrapper is hidden.
				if(temp.equals("F")) {
					frontTipsText.setText(R.string.alarm_capture_none);
					frontCaptureWrapper.setVisibility(View.GONE);
				}
				
				if(temp.equals("B")) {
					rearTipsText.setText(R.string.alarm_capture_none);
					rearCaptureWrapper.setVisibility(View.GONE);
				}
				
				if(temp.equals("I")) {
					insideTipsText.setText(R.string.alarm_capture_none);
					insideCaptureWrapper.setVisibility(View.GONE);
				}
				
				if(temp.equals("L")) {
					leftTipsText.setText(R.string.alarm_capture_none);
					leftCaptureWrapper.setVisibility(View.GONE);
				}
				if(temp.equals("R")) {
					rightTipsText.setText(R.string.alarm_capture_none);
					rightCaptureWrapper.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onStart(DownloadTask task) {
		Log.i(TAG, "onDownloadStart");
		if (task.getTag() != null) {
			if (task.getTag().startsWith("F")) {
				frontDownloadCount++;
			} 
			if (task.getTag().startsWith("B")) {
				rearDownloadCount++;
			}
			if (task.getTag().startsWith("I")) {
				insideDownloadCount++;
			}
			if (task.getTag().startsWith("L")) {
				leftDownloadCount++;
			}
			if (task.getTag().startsWith("R")) {
				rightDownloadCount++;
			}
		}
	}

	@Override
	public void onEnd(DownloadTask task, boolean succeed) {
		Log.i(TAG, "onDownloadEnd:succeed = " + succeed);
		if (succeed) {
			if (task.getTag() != null) {
				JSONObject jso = null;
				// On success the file extension picks the path list to update: .mp4 updates the
				// video paths and .jpg the photo paths. Only the tagged slot gets the task's path;
				// the other four keep their current values.
				if (task.getPath().endsWith(".mp4")) {
					if (task.getTag().startsWith("F")) {
						// Redraws the slot with the local file, then stores that path in the
						// message JSON so later code reading this message finds it.
						onVideoUrls(task.getPath(), rearVideoPath, 
								insideVideoPath, leftVideoPath, rightVideoPath);
						try {
							jso = new JSONObject(alarmMessage.content);
							// Each slot has its own key: videourl, videourlrear, videourlinside,
							// videourlcam2 and videourlcam3 for videos, and imgurl, imgurlrear,
							// imgurlinside, imgurlleft and imgurlright for photos.
							jso.put("videourl", task.getPath());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String newContent = jso.toString();
						// The new JSON replaces the in-memory content first, so a second download
						// finishing later builds on this one's key. It is then written to the
						// cloud store by message id when a store exists.
						alarmMessage.content = newContent;
						CloudStorage cloudDb = CloudConfig.getCloud();
						if (cloudDb != null) {
							cloudDb.updateMessageContent(alarmMessage.id, newContent);
						}
					} 
					if (task.getTag().startsWith("B")) {
						onVideoUrls(frontVideoPath, task.getPath(), 
								insideVideoPath, leftVideoPath, rightVideoPath);
						try {
							jso = new JSONObject(alarmMessage.content);
							jso.put("videourlrear", task.getPath());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String newContent = jso.toString();
						alarmMessage.content = newContent;
						CloudStorage cloudDb = CloudConfig.getCloud();
						if (cloudDb != null) {
							cloudDb.updateMessageContent(alarmMessage.id, newContent);
						}
					}
					if (task.getTag().startsWith("I")) {
						onVideoUrls(frontVideoPath, rearVideoPath, 
								task.getPath(), leftVideoPath, rightVideoPath);
						try {
							jso = new JSONObject(alarmMessage.content);
							jso.put("videourlinside", task.getPath());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String newContent = jso.toString();
						alarmMessage.content = newContent;
						CloudStorage cloudDb = CloudConfig.getCloud();
						if (cloudDb != null) {
							cloudDb.updateMessageContent(alarmMessage.id, newContent);
						}
					}
					if (task.getTag().startsWith("L")) {
						onVideoUrls(frontVideoPath, rearVideoPath, 
								insideVideoPath, task.getPath(), rightVideoPath);
						try {
							jso = new JSONObject(alarmMessage.content);
							jso.put("videourlcam2", task.getPath());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String newContent = jso.toString();
						alarmMessage.content = newContent;
						CloudStorage cloudDb = CloudConfig.getCloud();
						if (cloudDb != null) {
							cloudDb.updateMessageContent(alarmMessage.id, newContent);
						}
					}
					if (task.getTag().startsWith("R")) {
						onVideoUrls(frontVideoPath, rearVideoPath, 
								insideVideoPath, leftVideoPath, task.getPath());
						try {
							jso = new JSONObject(alarmMessage.content);
							jso.put("videourlcam3", task.getPath());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String newContent = jso.toString();
						alarmMessage.content = newContent;
						CloudStorage cloudDb = CloudConfig.getCloud();
						if (cloudDb != null) {
							cloudDb.updateMessageContent(alarmMessage.id, newContent);
						}
					}
				} else if (task.getPath().endsWith(".jpg")) {
					if (task.getTag().startsWith("F")) {
						onPhotoUrls(task.getPath(), rearImagePath, insideImagePath, 
								leftImagePath, rightImagePath);
						try {
							jso = new JSONObject(alarmMessage.content);
							jso.put("imgurl", task.getPath());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String newContent = jso.toString();
						alarmMessage.content = newContent;
						CloudStorage cloudDb = CloudConfig.getCloud();
						if (cloudDb != null) {
							cloudDb.updateMessageContent(alarmMessage.id, newContent);
						}
					} 
					if (task.getTag().startsWith("B")) {
						onPhotoUrls(frontImagePath, task.getPath(), insideImagePath, 
								leftImagePath, rightImagePath);
						try {
							jso = new JSONObject(alarmMessage.content);
							jso.put("imgurlrear", task.getPath());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String newContent = jso.toString();
						alarmMessage.content = newContent;
						CloudStorage cloudDb = CloudConfig.getCloud();
						if (cloudDb != null) {
							cloudDb.updateMessageContent(alarmMessage.id, newContent);
						}
					}
					if (task.getTag().startsWith("I")) {
						onPhotoUrls(frontImagePath, rearImagePath, task.getPath(), 
								leftImagePath, rightImagePath);
						try {
							jso = new JSONObject(alarmMessage.content);
							jso.put("imgurlinside", task.getPath());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String newContent = jso.toString();
						alarmMessage.content = newContent;
						CloudStorage cloudDb = CloudConfig.getCloud();
						if (cloudDb != null) {
							cloudDb.updateMessageContent(alarmMessage.id, newContent);
						}
					}
					if (task.getTag().startsWith("L")) {
						onPhotoUrls(frontImagePath, rearImagePath, insideImagePath, 
								task.getPath(), rightImagePath);
						try {
							jso = new JSONObject(alarmMessage.content);
							jso.put("imgurlleft", task.getPath());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String newContent = jso.toString();
						alarmMessage.content = newContent;
						CloudStorage cloudDb = CloudConfig.getCloud();
						if (cloudDb != null) {
							cloudDb.updateMessageContent(alarmMessage.id, newContent);
						}
					}
					if (task.getTag().startsWith("R")) {
						onPhotoUrls(frontImagePath, rearImagePath, insideImagePath, 
								leftImagePath, task.getPath());
						try {
							jso = new JSONObject(alarmMessage.content);
							jso.put("imgurlright", task.getPath());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String newContent = jso.toString();
						alarmMessage.content = newContent;
						CloudStorage cloudDb = CloudConfig.getCloud();
						if (cloudDb != null) {
							cloudDb.updateMessageContent(alarmMessage.id, newContent);
						}
					}
				}
			}
		} 
		// 下载不成功，还需要重新下载并重试3次，时间间隔1秒
		else {  
			if (task.getTag() != null) {
					if (task.getPath().endsWith(".mp4")) {
						if (task.getTag().startsWith("F")) {   //前路视频下载不成功
							// Retry trace for one slot: the first start makes the count 1 and a
							// failure re-queues; the second start makes it 2 and re-queues again.
							// After the third start the count is 3, so that failure marks the slot
							// "no_mapping_key" and hides it.
							if (frontDownloadCount >= 3) {
								onVideoUrls("no_mapping_key", rearVideoPath, insideVideoPath, leftVideoPath, rightVideoPath);
							} else {
								// A copy of the failed task is posted as MSG_DOWNLOAD_START with a
								// one-second delay, and updateCaptureProgress enqueues it when the
								// delay is over. The copy's onStart raises the count again.
								DownloadTask mTask = task.copy();  //拷贝下载任务
								Message msg = messageHandler.obtainMessage(MSG_DOWNLOAD_START, mTask);
								messageHandler.sendMessageDelayed(msg, 1000);
							}
						} 
						if (task.getTag().startsWith("B")) {
							if (rearDownloadCount >= 3) {
								onVideoUrls(frontVideoPath, "no_mapping_key", insideVideoPath, leftVideoPath, rightVideoPath);
							} else {
								DownloadTask mTask = task.copy();
								Message msg = messageHandler.obtainMessage(MSG_DOWNLOAD_START, mTask);
								messageHandler.sendMessageDelayed(msg, 1000);
							}
						}
						if (task.getTag().startsWith("I")) {
							if (insideDownloadCount >= 3) {
								onVideoUrls(frontVideoPath, rearVideoPath, "no_mapping_key", leftVideoPath, rightVideoPath);
							} else {
								DownloadTask mTask = task.copy();
								Message msg = messageHandler.obtainMessage(MSG_DOWNLOAD_START, mTask);
								messageHandler.sendMessageDelayed(msg, 1000);
							}
						}
						if (task.getTag().startsWith("L")) {
							if (leftDownloadCount >= 3) {
								onVideoUrls(frontVideoPath, rearVideoPath, insideVideoPath, "no_mapping_key", rightVideoPath);
							} else {
								DownloadTask mTask = task.copy();
								Message msg = messageHandler.obtainMessage(MSG_DOWNLOAD_START, mTask);
								messageHandler.sendMessageDelayed(msg, 1000);
							}
						}
						if (task.getTag().startsWith("R")) {
							if (rightDownloadCount >= 3) {
								onVideoUrls(frontVideoPath, rearVideoPath, insideVideoPath, leftVideoPath, "no_mapping_key");
							} else {
								DownloadTask mTask = task.copy();
								Message msg = messageHandler.obtainMessage(MSG_DOWNLOAD_START, mTask);
								messageHandler.sendMessageDelayed(msg, 1000);
							}
						}
					} else if (task.getPath().endsWith(".jpg")) {
						// Photo failures follow the same count-and-retry rule as videos, using the
						// same per-slot counter.
						if (task.getTag().startsWith("F")) {
							if (frontDownloadCount >= 3) {
								onPhotoUrls("no_mapping_key", rearImagePath, insideImagePath, leftImagePath, rightImagePath);
							} else {
								DownloadTask mTask = task.copy();
								Message msg = messageHandler.obtainMessage(MSG_DOWNLOAD_START, mTask);
								messageHandler.sendMessageDelayed(msg, 1000);
							}
						} 
						if (task.getTag().startsWith("B")) {
							if (rearDownloadCount >= 3) {
								onPhotoUrls(frontImagePath, "no_mapping_key", insideImagePath, leftImagePath, rightImagePath);
							} else {
								DownloadTask mTask = task.copy();
								Message msg = messageHandler.obtainMessage(MSG_DOWNLOAD_START, mTask);
								messageHandler.sendMessageDelayed(msg, 1000);
							}
						}
						if (task.getTag().startsWith("I")) {
							if (insideDownloadCount >= 3) {
								onPhotoUrls(frontImagePath, rearImagePath, "no_mapping_key", leftImagePath, rightImagePath);
							} else {
								DownloadTask mTask = task.copy();
								Message msg = messageHandler.obtainMessage(MSG_DOWNLOAD_START, mTask);
								messageHandler.sendMessageDelayed(msg, 1000);
							}
						}
						if (task.getTag().startsWith("L")) {
							if (leftDownloadCount >= 3) {
								onPhotoUrls(frontImagePath, rearImagePath, insideImagePath, "no_mapping_key", rightImagePath);
							} else {
								DownloadTask mTask = task.copy();
								Message msg = messageHandler.obtainMessage(MSG_DOWNLOAD_START, mTask);
								messageHandler.sendMessageDelayed(msg, 1000);
							}
						}
						if (task.getTag().startsWith("R")) {
							if (rightDownloadCount >= 3) {
								onPhotoUrls(frontImagePath, rearImagePath, insideImagePath, leftImagePath, "no_mapping_key");
							} else {
								DownloadTask mTask = task.copy();
								Message msg = messageHandler.obtainMessage(MSG_DOWNLOAD_START, mTask);
								messageHandler.sendMessageDelayed(msg, 1000);
							}
						}
					}						
												
			}
		}
	}

	@Override
	public void onProgress(DownloadTask task, int progress) {
		Log.i(TAG, "onDownloadProgress:" + task.getTag() + " progress = " + progress);
		if (task.getTag().startsWith("F")) {
			Message msg = new Message();
			msg.what = MSG_FRONT_DOWNLOAD_PROGRESS;
			msg.arg1 = progress;
			messageHandler.sendMessage(msg);
		}
		if (task.getTag().startsWith("B")) {
			Message msg = new Message();
			msg.what = MSG_REAR_DOWNLOAD_PROGRESS;
			msg.arg1 = progress;
			messageHandler.sendMessage(msg);
		}
		if (task.getTag().startsWith("I")) {
			Message msg = new Message();
			msg.what = MSG_INSIDE_DOWNLOAD_PROGRESS;
			msg.arg1 = progress;
			messageHandler.sendMessage(msg);
		}
		if (task.getTag().startsWith("L")) {
			Message msg = new Message();
			msg.what = MSG_LEFT_DOWNLOAD_PROGRESS;
			msg.arg1 = progress;
			messageHandler.sendMessage(msg);
		}
		if (task.getTag().startsWith("R")) {
			Message msg = new Message();
			msg.what = MSG_RIGHT_DOWNLOAD_PROGRESS;
			msg.arg1 = progress;
			messageHandler.sendMessage(msg);
		}
	}

	// 通知前、后路、车内、左、右图片路径
	@Override
	public void onPhotoUrls(String... paths) {
		Log.i(TAG, "filePathNotifyPhoto");
		this.frontImagePath = paths[0];
		this.rearImagePath = paths[1];
		this.insideImagePath = paths[2];
		this.leftImagePath = paths[3];
		this.rightImagePath = paths[4];
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (frontImagePath == null || frontImagePath.length() == 0) {
					frontTipsText.setText(R.string.alarm_capture_none);
					frontCaptureWrapper.setVisibility(View.GONE);
				} else {
					if (frontImagePath.equals("no_mapping_key")) {   //表示服务器无此文件
						frontTipsText.setText(R.string.alarm_capture_none);
						frontCaptureWrapper.setVisibility(View.GONE);
					} else if (!frontImagePath.startsWith("http")) {
						// A local photo replaces any video in this slot, so the video badge is
						// hidden before the thumbnail is drawn.
						frontVideoIcon.setVisibility(View.GONE);
						final String path = frontImagePath;
						Bitmap bitmap = MediaLoader.getInstance().loadBitmap(path, path,
								MediaLoader.TYPE_THUMBNAIL);
						if (bitmap != null) {
							frontCaptureView.setVisibility(View.VISIBLE);
							frontCaptureView.setImageBitmap(bitmap);
							frontTipsText.setVisibility(View.GONE);
						}
					}
				}

				if (rearImagePath == null || rearImagePath.length() == 0) {
					rearTipsText.setText(R.string.alarm_capture_none);
					rearCaptureWrapper.setVisibility(View.GONE);
				} else {
					if (rearImagePath.equals("no_mapping_key")) {
						rearTipsText.setText(R.string.alarm_capture_none);
						rearCaptureWrapper.setVisibility(View.GONE);
					} else if(! rearImagePath.startsWith("http")) {
						rearVideoIcon.setVisibility(View.GONE);
						final String path = rearImagePath;
						final Bitmap bitmap = MediaLoader.getInstance().loadBitmap(path, path, MediaLoader.TYPE_THUMBNAIL);
						if (bitmap != null) {
							rearCaptureView.setVisibility(View.VISIBLE);
							rearCaptureView.setImageBitmap(bitmap);
							rearTipsText.setVisibility(View.GONE);
						}
					}
				}		
				
				if (insideImagePath == null || insideImagePath.length() == 0) {
					insideTipsText.setText(R.string.alarm_capture_none);
					insideCaptureWrapper.setVisibility(View.GONE);
				} else {
					if (insideImagePath.equals("no_mapping_key")) {
						insideTipsText.setText(R.string.alarm_capture_none);
						insideCaptureWrapper.setVisibility(View.GONE);
					} else if (!insideImagePath.startsWith("http")) {
						insideVideoIcon.setVisibility(View.GONE);
						final String path = insideImagePath;
						final Bitmap bitmap = MediaLoader.getInstance().loadBitmap(path, path, MediaLoader.TYPE_THUMBNAIL);
						if (bitmap != null) {
							insideCaptureView.setVisibility(View.VISIBLE);
							insideCaptureView.setImageBitmap(bitmap);
							insideTipsText.setVisibility(View.GONE);
						}
					}
				}
				
				if (leftImagePath == null || leftImagePath.length() == 0) {
					leftTipsText.setText(R.string.alarm_capture_none);
					leftCaptureWrapper.setVisibility(View.GONE);
				} else if (leftImagePath.equals("no_mapping_key")){
					leftTipsText.setText(R.string.alarm_capture_none);
					leftCaptureWrapper.setVisibility(View.GONE);
				} else  if (!leftImagePath.startsWith("http")) {
					leftVideoIcon.setVisibility(View.GONE);
					final String path = leftImagePath;
					final Bitmap bitmap = MediaLoader.getInstance().loadBitmap(path, path, MediaLoader.TYPE_THUMBNAIL);
					if (bitmap != null) {
						leftCaptureView.setVisibility(View.VISIBLE);
						leftCaptureView.setImageBitmap(bitmap);
						leftTipsText.setVisibility(View.GONE);
					}
				}
	
				if (rightImagePath == null || rightImagePath.length() == 0) {
					rightTipsText.setText(R.string.alarm_capture_none);
					rightCaptureWrapper.setVisibility(View.GONE);
				} else {
					if (rightImagePath.equals("no_mapping_key")) {
						rightTipsText.setText(R.string.alarm_capture_none);
						rightCaptureWrapper.setVisibility(View.GONE);
					} else if (!rightImagePath.startsWith("http")) {
						rightVideoIcon.setVisibility(View.GONE);
						final String path = rightImagePath;
						final Bitmap bitmap = MediaLoader.getInstance().loadBitmap(path, path, MediaLoader.TYPE_THUMBNAIL);
						if (bitmap != null) {
							rightCaptureView.setVisibility(View.VISIBLE);
							rightCaptureView.setImageBitmap(bitmap);
							rightTipsText.setVisibility(View.GONE);
						}
					}
				}
			}

		});

	}

	/**
	 * Static so it holds no strong reference to the activity; queued progress, retry and map
	 * messages cannot keep a closed activity in memory.
	 */
	static class ActivityHandler extends Handler {
		final WeakReference<AlarmDetailActivity> activityRef;
		
		public ActivityHandler(AlarmDetailActivity activity) {
			activityRef = new WeakReference<AlarmDetailActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Once the activity has been collected, messages still in the queue are dropped
			// without effect.
			AlarmDetailActivity activity = activityRef.get();
			if (activity != null) {
				activity.updateCaptureProgress(msg);
			}
		}
	}
}
