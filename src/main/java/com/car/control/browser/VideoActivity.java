/*
 * Plays the intent's data URI in a VideoView. For a live view it titles the screen with the device
 * serial and, while resumed, sends a keep-alive every ten seconds through the shared web socket
 * client. File playback gets media controls; a live view does not.
 */
package com.car.control.browser;

import android.os.Bundle;
import android.os.Handler;
import android.widget.MediaController;
import android.widget.VideoView;

import com.car.cloud.WebSocketUtil;
import com.car.control.BaseActivity;

/**
 * Plays a video file (data file://...) or the live view of a cloud device
 * (data p2p://living, extras key_living, key_living_sn), which is kept alive with "livekeep".
 */
public class VideoActivity extends BaseActivity {
	private static final int LIVE_KEEP_INTERVAL = 10000;

	private VideoView videoView;
	private String livingSn;
	private Handler handler = new Handler();

	/**
	 * Reschedules itself, so it runs from onResume until onPause removes it; if there is no socket
	 * client, that send is skipped but the schedule continues.
	 */
	private Runnable liveKeep = new Runnable() {
		@Override
		public void run() {
			WebSocketUtil client = WebSocketUtil.getInstance();
			if (client != null) {
				client.sendLiveKeep(livingSn, null);
			}
			handler.postDelayed(this, LIVE_KEEP_INTERVAL);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoView = new VideoView(this);
		setContentView(videoView);
		if (getIntent().getBooleanExtra("key_living", false)) {
			livingSn = getIntent().getStringExtra("key_living_sn");
			setTitle(livingSn);
		} else {
			videoView.setMediaController(new MediaController(this));
		}
		videoView.setVideoURI(getIntent().getData());
	}

	@Override
	protected void onResume() {
		super.onResume();
		videoView.start();
		if (livingSn != null) {
			handler.post(liveKeep);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the keep-alives while the screen is not in front; onResume starts them again.
		handler.removeCallbacks(liveKeep);
		videoView.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		videoView.stopPlayback();
	}
}
