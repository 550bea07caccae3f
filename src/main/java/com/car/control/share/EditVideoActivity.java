/*
 * Takes the shared video's Uri from the intent, loops it in a VideoView, and keeps the range
 * chosen on the clip bar in startTime and endTime. A music pick comes back through
 * onActivityResult and shows the audio clip view. Next passes the video, the range, the sound
 * choice and any music with its clipped span to SendVideoActivity. A successful send also closes
 * this screen.
 */
package com.car.control.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.VideoView;

import cn.carassist.carcloud.R;

import com.car.control.BaseActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Edits a shared video before it is posted: the range (3 to 30 s) on a ClipBarView, the original sound kept or not,
 * background music from MusicScanerActivity clipped with a ClipAudioView; then SendVideoActivity posts it.
 */
public class EditVideoActivity extends BaseActivity implements ClipBarView.ClipBarTimeRangeListener {
	private static final int REQUEST_MUSIC = 1;
	private static final int REQUEST_SEND = 2;
	private static final long MAX_CLIP = 30000;

	private Uri videoUri;
	private VideoView videoView;
	private ClipBarView clipBar;
	private ClipAudioView clipAudioView;
	/**
	 * Set only after a successful music pick; while it is null, no music extras are sent.
	 */
	private File music;
	/**
	 * In milliseconds. endTime is cut to the video's length once it is prepared, and follows the
	 * clip bar after that.
	 */
	private long startTime = 0, endTime = MAX_CLIP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_video);
		setActionBarMidtitleAndUpIndicator(this, getString(R.string.edit_video_title));

		Intent intent = getIntent();
		// A multiple share uses only its first Uri. Without any Uri the activity finishes before
		// the views are set up.
		if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			videoUri = uris == null || uris.isEmpty() ? null : uris.get(0);
		} else {
			videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		}
		if (videoUri == null) {
			finish();
			return;
		}

		clipBar = (ClipBarView) findViewById(R.id.edit_video_clipbar);
		clipBar.setOnTimeChangeListener(this);
		clipAudioView = (ClipAudioView) findViewById(R.id.edit_video_clip_audio);
		videoView = (VideoView) findViewById(R.id.edit_video_view);
		videoView.setOnPreparedListener(mp -> {
			// Example: a 12000 ms video gives an end of 12000 and a 45000 ms one gives 30000,
			// while the clip bar still gets the full length.
			endTime = Math.min(mp.getDuration(), MAX_CLIP);
			clipBar.setTimeLength(mp.getDuration());
			mp.setLooping(true);
			videoView.start();
		});
		videoView.setVideoURI(videoUri);

		findViewById(R.id.edit_video_music).setOnClickListener(v ->
				startActivityForResult(new Intent(this, MusicScanerActivity.class), REQUEST_MUSIC));
		findViewById(R.id.edit_video_next).setOnClickListener(v -> {
			Intent send = new Intent(this, SendVideoActivity.class);
			send.setData(videoUri);
			send.putExtra("start_time", startTime);
			send.putExtra("end_time", endTime);
			send.putExtra("keep_audio", ((CheckBox) findViewById(R.id.edit_video_keep_audio)).isChecked());
			// The mix span comes from the audio clip view.
			if (music != null) {
				send.putExtra("mix_audio", music.getAbsolutePath());
				send.putExtra("mix_audio_start", clipAudioView.getStartTime());
				send.putExtra("mix_audio_end", clipAudioView.getEndTime());
			}
			startActivityForResult(send, REQUEST_SEND);
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_MUSIC && data != null && data.getData() != null) {
			// The returned Uri's path is used as a file path.
			music = new File(data.getData().getPath());
			clipAudioView.setVisibility(View.VISIBLE);
			clipAudioView.setClipAudioFile(music);
		} else if (requestCode == REQUEST_SEND) {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when onCreate finished early for lack of a video Uri.
		if (clipAudioView != null) {
			clipAudioView.release();
		}
	}

	@Override
	public void onLeftReleased() {
		// Releasing either handle restarts playback from the start of the range.
		videoView.seekTo((int) startTime);
	}

	@Override
	public void onRightReleased() {
		videoView.seekTo((int) startTime);
	}

	@Override
	public void onRangeChanged(long min, long max) {
		startTime = min;
		endTime = max;
	}
}
