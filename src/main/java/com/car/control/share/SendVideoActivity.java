/*
 * Lets the user pick a cover frame, write a caption and choose a nearby place, then transcodes the
 * clip and uploads it as a post. onCreate reads the clip window and audio options from the intent,
 * starts loading a cover frame, and reverse geocodes the video's first GPS point. Pressing send
 * runs processVideo on a worker thread, which trims and re-encodes through MediaProcess and saves
 * the cover JPEG. uploadVideo then builds a PostDraft and starts an UploadTask, whose onStatus
 * callbacks drive the progress dialog. The uploading flag, uploader and mediaProcess are shared by
 * the UI thread, the worker thread and the cancel button, and Handler posts move UI work back to
 * the main thread.
 */
package com.car.control.share;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.car.cloud.WebSocketUtil;
import com.car.control.AppConfig;
import com.car.control.BaseActivity;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.CloudConfig.Account;
import com.car.control.share.ConverSelectView.ConverSelectListener;
import com.car.control.share.UploadTask.PostDraft;
import com.car.control.share.UploadTask.UploadFile;
import com.car.control.share.UploadTask.UploadListener;
import com.car.control.util.TrackParser;
import com.car.control.wxapi.WXManager;
import com.media.tool.GpsPoint;
import com.media.tool.MediaCallbacks.ProcessListener;
import com.media.tool.MediaProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SendVideoActivity extends BaseActivity implements ProcessListener, UploadListener, ConverSelectListener, OnGetGeoCoderResultListener {

	/**
	 * Data URI from the launching intent. Only file URIs are transcoded and reverse geocoded, and
	 * frames are read from its path.
	 */
	private Uri videoUri;
	private TextView textNum;
	private EditText editText;
	private CheckBox shareCheckBox;
	private ImageView coverImage;
	private LinearLayout coverContainer;
	/**
	 * Last frame loaded by FrameLoadTask, written as the post's thumbnail JPEG and passed to the
	 * share call. It stays null if no frame could be extracted, and processVideo then treats the
	 * run as failed.
	 */
	private Bitmap coverBitmap = null;
	/**
	 * Created during field initialisation on the UI thread, so Runnables posted from worker
	 * threads and callbacks run on the main thread.
	 */
	private Handler handler = new Handler();
	private ConverSelectView converSelectView;
	private ProgressDialog progressDialog;

	private boolean keepAudio = true;
	private String mixAudio = null;
	/**
	 * Clip window in milliseconds from the intent. endTime defaults to Integer.MAX_VALUE when the
	 * extra is absent, and both are cast to int for MediaProcess.
	 */
	private long startTime, endTime;
	private long mixAudioStart, mixAudioEnd;
	/**
	 * Non-null only while processVideo's worker is transcoding. It is nulled under the activity
	 * lock, so the cancel button can stop it without racing destroy.
	 */
	private MediaProcess mediaProcess;

	private TextView poiCurrentView;
	private ListView poiListView;
	private PoiAdapter poiAdapter;
	private List<PoiInfo> poiList;
	private GeoCoder geoCoder;

	/**
	 * Kept after a failed upload, so the send button can retry the same draft without transcoding
	 * again. The cancel button clears it.
	 */
	private UploadTask uploader = null;
	/**
	 * True from the start of processVideo until success, failure or cancel. While it is true, the
	 * send button only re-shows the progress dialog; processVideo checks it after transcoding to
	 * discard the output when the user cancelled.
	 */
	private boolean uploading = false;
	private TextView shareTextView;
	/**
	 * Offset in milliseconds from startTime chosen on the cover seek bar. It is 0 until the user
	 * drags, so the first cover is the frame at startTime.
	 */
	private long convertTime = 0;
	/**
	 * Place name sent as the draft's location. It stays empty until reverse geocoding or a pick
	 * from the list sets it.
	 */
	private String poiName = "";

	@Override
	public void onBackPressed() {
		// Back first closes an open place list rather than leaving the screen.
		if (poiListView.getVisibility() == View.VISIBLE) {
			poiListView.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@TargetApi(18)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_video);

		videoUri = getIntent().getData();
		if (videoUri == null) {
			Log.e("CarSvc_SendVideoAct", "mIntentUri is null, finish");
			finish();
			return;
		}

		converSelectView = (ConverSelectView) findViewById(R.id.send_video_seekbar);
		converSelectView.setOnConverSelectListener(this);

		startTime = getIntent().getLongExtra("start_time", 0);
		endTime = getIntent().getLongExtra("end_time", Integer.MAX_VALUE);
		mixAudioStart = getIntent().getLongExtra("mix_audio_start", 0);
		mixAudioEnd = getIntent().getLongExtra("mix_audio_end", 0);
		keepAudio = getIntent().getBooleanExtra("keep_audio", true);
		mixAudio = getIntent().getStringExtra("mix_audio");

		FrameLoadTask task = new FrameLoadTask();
		// Loads the initial cover frame off the UI thread.
		task.execute(convertTime);

		progressDialog = new ProgressDialog(SendVideoActivity.this);
		// Not cancelable, so the only way out while work runs is the negative button below.
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A live uploader takes priority: it is cancelled and dropped, so the next send
				// transcodes anew. Otherwise a running transcode is stopped, and the dialog stays
				// up until processVideo's worker dismisses it after cleanup.
				if (uploader != null) {
					uploader.cancel();
					uploader = null;
					uploading = false;
					dialog.dismiss();
				} else if (mediaProcess != null) {
					uploading = false;
					// processVideo destroys and nulls mediaProcess under this same lock, so the
					// inner check keeps stop from being called on a destroyed instance.
					synchronized (SendVideoActivity.this) {
						if (mediaProcess != null) mediaProcess.stop();
					}
				}
			}
		});

		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			ab.setDisplayHomeAsUpEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				ab.setHomeAsUpIndicator(R.drawable.back);
			}
			ab.setTitle(R.string.back);
			ab.setDisplayShowTitleEnabled(true);
			ab.setDisplayShowHomeEnabled(false);

			TextView titleView = new TextView(this);
			titleView.setText(R.string.send_video_title);
			titleView.setTextColor(Color.WHITE);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			ab.setCustomView(titleView, layout);
			ab.setDisplayShowCustomEnabled(true);
		}

		textNum = (TextView) findViewById(R.id.send_video_text_num);
		editText = (EditText) findViewById(R.id.send_video_edittext);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if ("".equals(s.toString())) {
					editText.setHint(R.string.hint_send_video);
				} else {
					editText.setHint("");
				}
				// Shows the characters left out of 120; for example, 15 typed characters give
				// "105" followed by the hint text. Nothing here enforces the limit.
				textNum.setText(120 - s.length() + getString(R.string.msg_input_character_hint));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		findViewById(R.id.send_video_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second press while work runs only brings the dialog back.
				if (uploading) {
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
					return;
				}

				// Trimmed, so a caption of only spaces counts as empty, and the box is cleared in
				// that case.
				String str = editText.getText().toString().trim();
				if (str.equals("")) {
					editText.setText("");
					Toast.makeText(SendVideoActivity.this, getString(R.string.msg_input_say_something), Toast.LENGTH_SHORT).show();
					return;
				} else {
					// A leftover uploader means the video was already transcoded, so that upload
					// is restarted instead of processing again.
					if (uploader != null) {
						progressDialog.setMessage(getString(R.string.tip_pickup_connecting));
						if (!progressDialog.isShowing()) {
							progressDialog.show();
						}
						uploader.start(SendVideoActivity.this);
					} else {
						processVideo();
					}
				}
			}
		});

		coverImage = (ImageView) findViewById(R.id.send_video_cover_image);
		coverContainer = (LinearLayout) findViewById(R.id.send_video_cover_container);
		shareCheckBox = (CheckBox) findViewById(R.id.check_pengyouquan);
		shareTextView = (TextView) findViewById(R.id.check_text_pengyouquan);
		shareCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					shareTextView.setTextColor(Color.BLACK);
				} else {
					shareTextView.setTextColor(Color.GRAY);
				}
			}
		});

		poiCurrentView = (TextView) findViewById(R.id.send_video_poi_current);
		poiListView = (ListView) findViewById(R.id.share_video_poi_list);
		poiList = new ArrayList<PoiInfo>();
		poiAdapter = new PoiAdapter(poiList, this);
		poiListView.setAdapter(poiAdapter);

		findViewById(R.id.send_video_poi_wrapper).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				poiListView.startAnimation(AnimationUtils.loadAnimation(SendVideoActivity.this, R.anim.root_cloudview_enter));
				poiListView.setVisibility(View.VISIBLE);

			}
		});

		poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Picking a place updates the adapter highlight, the posted location and the
				// label, then hides the list.
				PoiInfo info = (PoiInfo) poiAdapter.getItem(i);
				poiAdapter.setSelectedName(info.name);
				poiName = info.name;
				poiCurrentView.setText(info.name);
				poiListView.setVisibility(View.GONE);
			}
		});

		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(this);
		// Reverse geocoding completes asynchronously in onGetReverseGeoCodeResult.
		reverseGeocodeVideo(videoUri);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i("CarSvc_SendVideoAct", "onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.send_video, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (geoCoder != null) {
			geoCoder.destroy();
		}
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A null or failed result leaves the place label and poiName unchanged.
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			poiList = result.getPoiList();

			// The city itself is offered as the first choice
			ReverseGeoCodeResult.AddressComponent address = result.getAddressDetail();
			if (address != null) {
				// Entry named after the city, with the province as its address.
				PoiInfo detail = new PoiInfo();
				detail.name = address.city;
				detail.address = address.province;
				if (poiList != null) {
					poiList.add(0, detail);
				}
			}

			if (poiList != null) {
				poiAdapter.setPois(poiList);
				// The highlight follows entry 0 of result.getPoiList().
				poiAdapter.setSelectedName(result.getPoiList().get(0).name);
			}

			// The title falls back to the full address string when the first POI entry is null.
			String title = result.getAddress();
			if (result.getPoiList() != null && result.getPoiList().get(0) != null) {
				title = result.getPoiList().get(0).name;
			}

			Log.d("CarSvc_SendVideoAct", "address:" + result.getAddress() + " title:" + title);
			poiName = title;
			poiCurrentView.setText(title);
		} else {
			Log.d("CarSvc_SendVideoAct", "Can not get the detail of this address from video");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		// Returns true for every item, so the framework treats each selection as handled.
		return true;
	}

	/**
	 * Records a successful post under key_car_file_post in the default preferences; commit writes
	 * synchronously.
	 */
	private void saveCarFilePostFlag(boolean status) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("key_car_file_post", status);
		editor.commit();
	}

	/**
	 * Transcoding runs on a new thread because MediaProcess.start blocks until it finishes. All UI
	 * changes go through the handler.
	 */
	private void processVideo() {
		new Thread() {
			@Override
			public void run() {
				// Only file URIs give a path MediaProcess can read. Other schemes just get an
				// unsupported-type toast.
				if (videoUri.getScheme().compareTo("file") == 0) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.setMessage("0%  " + getString(R.string.msg_handle_video_hint));
							progressDialog.show();
						}
					});
					// Set on the worker thread right after the dialog is queued. The cancel button
					// can clear it at any point.
					uploading = true;

					String fromFile = videoUri.getPath();
					String outFileName;
					String thumbFileName;
					Log.i("CarSvc_SendVideoAct", "inFileName = " + fromFile);

					// Output is clipped to the chosen window and resized to 960x540, and progress
					// is reported to onProcessUpdate.
					mediaProcess = new MediaProcess(1);
					mediaProcess.setInputFile(fromFile);
					mediaProcess.setOutClip((int) startTime, (int) endTime);
					mediaProcess.setListener(SendVideoActivity.this);
					mediaProcess.setOutResolution(960, 540);
					mediaProcess.setOutAudio(keepAudio, mixAudio, (int) mixAudioStart, (int) mixAudioEnd);

					// Video and cover share one stem: SHARE_VIDEO_DIR plus "/E" plus the 14-digit
					// timestamp, giving the ".mp4" video and the "_thumb.jpg" cover beside it.
					String time = DateFormat.format("yyyyMMddHHmmss", new Date()).toString();
					outFileName = AppConfig.SHARE_VIDEO_DIR + "/" + "E";
					outFileName += time;
					thumbFileName = outFileName;
					outFileName += ".mp4";
					thumbFileName += "_thumb.jpg";

					File outFile = new File(outFileName);
					if (!outFile.getParentFile().exists()) {
						outFile.getParentFile().mkdirs();
					}

					Log.i("CarSvc_SendVideoAct", "outFilename = " + outFileName + ", thumbFilename is " + thumbFileName);
					mediaProcess.setOutFile(outFileName);
					// Returns when transcoding finishes or is stopped. A result of -1 is treated
					// as failure below.
					int ret = mediaProcess.start();
					// Destroyed and nulled under the lock the cancel button also uses.
					synchronized (SendVideoActivity.this) {
						mediaProcess.destroy();
						mediaProcess = null;
					}

					// Removes any file already at the cover path before writing.
					File coverFile = new File(thumbFileName);
					if (coverFile.exists()) {
						coverFile.delete();
					}
					boolean coverSaved = false;
					// The cover is written, as JPEG at quality 80, only when transcoding
					// succeeded, the user has not cancelled and a frame was loaded.
					if (ret != -1 && uploading && coverBitmap != null) {
						try {
							FileOutputStream fos = new FileOutputStream(coverFile);
							coverBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
							fos.flush();
							fos.close();
							coverSaved = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// A transcode failure, a cancel or a missing cover each discard the video. The
					// failure toast is skipped when uploading is false, which is the cancel case.
					if (ret == -1 || !uploading || coverSaved == false) {
						if (outFile.exists()) {
							outFile.delete();
						}
						if (uploading) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(SendVideoActivity.this, getString(R.string.msg_handle_video_failed), Toast.LENGTH_SHORT).show();
								}
							});
						}
						uploading = false;
						handler.post(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
							}
						});
					} else {
						// The caption is read again here, so edits made during transcoding are
						// included.
						String content = editText.getText().toString().trim();
						uploadVideo(outFileName, thumbFileName, content);
					}
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SendVideoActivity.this, getString(R.string.msg_input_unsupport_type), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}

	@Override
	public void onSelectStart() {
	}

	@Override
	public void onProgressChanged(int percentage) {
		// Maps the seek bar percentage to an offset within the clip. With startTime 2000 and
		// endTime 12000, 30% gives 10000*30/100 = 3000 ms; the multiplication comes first, in long
		// arithmetic.
		convertTime = (endTime - startTime) * percentage / 100;
		Log.i("CarSvc_SendVideoAct", "mConverTime = " + convertTime);
	}

	@Override
	public void onSelectEnd() {
		// A new task is needed for each release, since an AsyncTask instance runs only once.
		FrameLoadTask task = new FrameLoadTask();
		task.execute(convertTime);
	}

	@Override
	public void onProcessUpdate(int msgType, int value, Bitmap bm) {
		Log.i("CarSvc_SendVideoAct", "msgType = " + msgType);
		Log.i("CarSvc_SendVideoAct", "value = " + value);
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.setMessage(value + "%  " + getString(R.string.msg_handle_video_hint));
			}
		});
	}

	@Override
	public void onProcessFinished() {

	}

	@Override
	public void onStatus(UploadFile f, int status, int value, int id) {
		Log.i("CarSvc_SendVideoAct", "status = " + status);
		Log.i("CarSvc_SendVideoAct", "value = " + value);
		if (value == -1) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
					Toast.makeText(SendVideoActivity.this, getString(R.string.msg_upload_failed), Toast.LENGTH_SHORT).show();
				}
			});
			// uploader stays set, so the next send retries it.
			uploading = false;
		} else if (status == 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.setMessage(getString(R.string.tip_pickup_connecting));
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
				}
			});
		} else if (status == 1) {
			progressDialog.setMessage(value + "%  " + getString(R.string.msg_upload_processing));
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		} else if (status == 2) {
			progressDialog.setMessage(getString(R.string.msg_publish_processing));
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
			// On completion the post flag is saved, the optional share and the toast are posted,
			// and the activity returns RESULT_OK and finishes.
			if (value == 100) {
				uploading = false;
				progressDialog.dismiss();
				saveCarFilePostFlag(true);

				// Copied into a final local for use in the posted Runnable.
				final int postId = id;
				handler.post(new Runnable() {
					@Override
					public void run() {
						String toastMsg = getString(R.string.msg_publish_success);
						if (shareCheckBox.isChecked()) {
							toastMsg = getString(R.string.msg_publish_success_wechat);
							// The shared text is the account nickname, a colon and the caption,
							// and the cover bitmap becomes the thumbnail.
							String abstractText = CloudConfig.getAccount().nickname + ": " + editText.getText().toString().trim();
							shareToWeChat(postId, abstractText, coverBitmap);
						}
						Toast.makeText(SendVideoActivity.this, toastMsg, Toast.LENGTH_SHORT).show();
					}
				});

				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * Builds a page link carrying the post id and passes it to WXManager.shareWebPage, with the
	 * title tag + content and the thumbnail.
	 */
	private void shareToWeChat(int postId, String content, Bitmap thumb) {
		String targetUrl = "http://share.example/share.html?postid=" + postId;
		String tag = getString(R.string.post_share_user_title);
		String shareTitle = tag + content;
		WXManager.getInstance().shareWebPage(true, targetUrl, shareTitle, content, thumb);
	}

	/**
	 * Extracts and scales a cover frame in the background, then shows it on the UI thread. A null
	 * frame leaves the previous cover in place.
	 */
	class FrameLoadTask extends AsyncTask<Long, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Long... longs) {
			long timeAdjust = longs[0];
			String fileName = videoUri.getPath();
			// The frame time is startTime plus the seek offset, in milliseconds, and the frame is
			// scaled to 600x400.
			return extractFrame(fileName, 600, 400, startTime + timeAdjust);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			if (bitmap != null) {
				coverBitmap = bitmap;
				coverImage.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Without a fully bound account, it posts a login-needed toast and clears uploading, and no
	 * upload starts.
	 */
	private void uploadVideo(final String videoPath, final String coverPath, final String subject) {
		final Account account = CloudConfig.getAccount();
		if (!account.isFullyBound()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SendVideoActivity.this, getString(R.string.msg_operation_need_login), Toast.LENGTH_SHORT).show();
				}
			});
			uploading = false;
			return;
		}

		final String fuid = account.unionId;
		// The draft is built and UploadTask.start is called on the UI thread via the handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.setMessage(getString(R.string.tip_pickup_connecting));
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
				PostDraft draft = new PostDraft();
				draft.forumId = 1;
				draft.uid = fuid;
				// The hash comes from WebSocketUtil's native call on the account's unionId.
				draft.hash = WebSocketUtil.getInstance().nativeGetHash(fuid);
				draft.subject = subject;
				draft.location = poiName;

				UploadFile videoFile = new UploadFile();
				videoFile.path = videoPath;

				draft.files.add(videoFile);

				// The cover goes after the video in the file list and is flagged as the thumbnail.
				UploadFile coverFile = new UploadFile();
				coverFile.path = coverPath;
				coverFile.thumbnail = true;
				draft.files.add(coverFile);

				uploader = new UploadTask(draft);
				uploader.start(SendVideoActivity.this);
			}
		});
	}

	/**
	 * Returns null for an empty path, a missing file, or when no frame is found. time is in
	 * milliseconds and multiplied by 1000 for getFrameAtTime, so 5000 ms becomes 5000000
	 * microseconds.
	 */
	private Bitmap extractFrame(String videoPath, int width, int height, long time) {
		Log.i("CarSvc_SendVideoAct", "time = " + time);
		if (TextUtils.isEmpty(videoPath)) {
			return null;
		}
		File file = new File(videoPath);
		if (!file.exists()) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap bitmap = null;
		try {
			retriever.setDataSource(videoPath);
			bitmap = retriever.getFrameAtTime(time * 1000);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (bitmap == null) {
			return null;
		}
		// Scales to exactly width by height regardless of the frame's aspect ratio.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Only file URIs are handled. For other schemes nothing happens, and the place label stays
	 * unset.
	 */
	private void reverseGeocodeVideo(Uri uri) {
		if (uri.getScheme().compareTo("file") == 0) {
			String fromFile = uri.getPath();
			Log.d("CarSvc_SendVideoAct", "fileName = " + fromFile);

			// Parses GPS data read from the video file and uses only the first point as the
			// video's place. Points with a coordinate type other than the two checked below are
			// passed without conversion.
			List<GpsPoint> pointList = TrackParser.parse(GpsPoint.parseGpsData(fromFile), false, true, false);
			if (pointList != null && pointList.get(0) != null) {
				LatLng startPos = new LatLng(pointList.get(0).latitude, pointList.get(0).longitude);
				// Baidu maps expect their own coordinates, so convert from the recorded type
				if (pointList.get(0).coordType == GpsPoint.COORD_TYPE_GPS) {
					CoordinateConverter converter = new CoordinateConverter();
					converter.from(CoordinateConverter.CoordType.GPS);
					converter.coord(startPos);
					startPos = converter.convert();
				} else if (pointList.get(0).coordType == GpsPoint.COORD_TYPE_COMMON) {
					CoordinateConverter converter = new CoordinateConverter();
					converter.from(CoordinateConverter.CoordType.COMMON);
					converter.coord(startPos);
					startPos = converter.convert();
				}
				geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(startPos));
			} else {
				Log.e("CarSvc_SendVideoAct", "GPSData.parseGPSList return null");
			}
		}
	}

	/**
	 * Forward geocoding is not used; only reverse results update the screen.
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}
}
