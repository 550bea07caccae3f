/*
 * Lets the user pick an audio file found by a native media directory scan, preview it, and hand it
 * back to the calling activity. onCreate starts the scan, and scanner callbacks post messages to a
 * Handler that appends each found path to the list the adapter shows and toggles an action bar
 * spinner. Tapping a row selects it and plays or pauses it through one reused MediaPlayer. OK
 * returns the selection as a file URI with RESULT_OK, while cancel or the up button finishes
 * without setting a result.
 */
package com.car.control.share;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.control.BaseActivity;
import com.car.control.jni.MediaDirScanner;

import java.io.IOException;
import java.util.ArrayList;

public class MusicScanerActivity extends BaseActivity {
	private ListView listView;
	private AudioAdapter adapter;
	private MediaPlayer mediaPlayer;
	private ArrayList<AudioFile> audioFiles = new ArrayList<AudioFile>();
	private AudioFile selectedFile = null;
	/**
	 * File whose playback has started; null while nothing plays, after a pause, after completion,
	 * or before onPrepared fires.
	 */
	private AudioFile playingFile = null;
	private MenuItem refreshItem = null;
	/**
	 * Remembered so onCreateOptionsMenu can restore the spinner if the menu is built after the
	 * scan has already started.
	 */
	private boolean scanning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_scaner);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.action_bar));
			BaseActivity.setActionBarMidtitleAndUpIndicator(this,
					getString(R.string.music_scaner));
		}

		listView = (ListView) findViewById(R.id.music_scan_listview);
		adapter = new AudioAdapter(audioFiles, this);
		// An empty path means no row is highlighted until the user taps one.
		adapter.setSelectedPath("");
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AudioFile af = (AudioFile) adapter.getItem(position);
				adapter.setSelectedPath(af.getAbsolutePath());
				selectedFile = af;
				// A second tap on the row that is playing pauses it instead of restarting it.
				playFile(selectedFile);
			}
		});

		findViewById(R.id.music_scan_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (selectedFile == null) {
							Toast.makeText(MusicScanerActivity.this,
									R.string.no_select_music, Toast.LENGTH_SHORT)
									.show();
						} else {
							Intent i = new Intent();
							i.setData(Uri.fromFile(selectedFile));
							setResult(Activity.RESULT_OK, i);
							finish();
						}
					}
				});

		findViewById(R.id.music_scan_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});

		// Started only after the list and adapter exist, because the handler appends scan results
		// to them.
		MediaDirScanner.startMediaDirScanReq(scanCallback);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.music_scan, menu);
		refreshItem = menu.findItem(R.id.refresh_loading);
		// refreshItem is null before this point, so earlier showProgress calls did nothing; this
		// applies the remembered scan state.
		showProgress(scanning);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering before the scanner is shut down keeps late callbacks from posting to this
		// activity's handler.
		MediaDirScanner.unregisterCallback(scanCallback);
		MediaDirScanner.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The player is released on pause, so the next tap builds a fresh one because mediaPlayer
		// is null.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			playingFile = null;
		}
	}

	/**
	 * These callbacks only log and forward to the handler, so changes to the list and the menu run
	 * on the handler's thread.
	 */
	private MediaDirScanner.Callback scanCallback = new MediaDirScanner.Callback() {
		@Override
		public void onNewMediaFolder() {
			Log.i("CarSvc_MusicScanerActivity", "onNewMediaFolder");
		}

		@Override
		public void onNewMediaFile(String str, int id) {
			Log.i("CarSvc_MusicScanerActivity", "onNewMediaFile:str = " + str
					+ " ,id = " + id);
			Message m = handler.obtainMessage(1, str);
			handler.sendMessage(m);
		}

		@Override
		public void onScanStart() {
			Log.i("CarSvc_MusicScanerActivity", "onScanStart");
			handler.sendEmptyMessage(2);
		}

		@Override
		public void onScanFinished() {
			Log.i("CarSvc_MusicScanerActivity", "onScanFinished");
			handler.sendEmptyMessage(3);
		}
	};

	// 1: new file found, 2: scan started, 3: scan finished
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				String filePath = (String) msg.obj;
				// Paths are added in arrival order with no duplicate check.
				audioFiles.add(new AudioFile(filePath));
				adapter.notifyDataSetChanged();
				break;
			}
			case 2:
				scanning = true;
				showProgress(scanning);
				break;
			case 3:
				scanning = false;
				showProgress(scanning);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A null file pauses any playback. Tapping the file that is playing pauses it. Any other file
	 * resets the player and loads asynchronously, and playback starts in onPrepared. Trace: tap A,
	 * and A plays; tap A again, and it pauses with playingFile null; tap A a third time, and it is
	 * reset and reloaded from the start.
	 */
	private void playFile(final AudioFile af) {
		if (af == null) {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
				playingFile = null;
			}
			return;
		}
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mediaPlayer.start();
							// Uses selectedFile rather than af. They match here because the item
							// click handler is the only caller.
							playingFile = selectedFile;
						}
					});
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							playingFile = null;
						}
					});
		} else {
			if ((playingFile != null)
					&& (playingFile.getAbsolutePath().equals(af
							.getAbsolutePath()))) {
				mediaPlayer.pause();
				playingFile = null;
				return;
			}
			mediaPlayer.reset();
		}
		// Load errors are only printed, so the tap has no audible effect and nothing plays.
		try {
			mediaPlayer.setDataSource(af.getAbsolutePath());
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The spinner is shown as the menu item's action view while scanning and cleared afterwards.
	 * The call does nothing until the menu exists.
	 */
	private void showProgress(boolean show) {
		if (refreshItem == null) {
			return;
		}
		if (show) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshItem.setVisible(true);
		} else {
			refreshItem.setVisible(false);
			refreshItem.setActionView(null);
		}
	}
}
