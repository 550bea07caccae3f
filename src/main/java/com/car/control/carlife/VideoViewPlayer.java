/*
 * Wraps a VideoView from the inflated layout with its own controls: a large play button, a
 * play/pause toggle, a seek bar, elapsed and total time, a buffering indicator, a thumbnail cover
 * and a fullscreen button. initViews binds the child views lazily, so playUri or setVideoUri must
 * run before any method that touches them. MediaPlayer events drive the UI. Preparation sets the
 * seek range and starts a handler message that repeats every second while playing, and completion
 * or error returns everything to idle. Fullscreen changes are delegated to a PlayerListener.
 */
package com.car.control.carlife;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import cn.carassist.carcloud.R;

/**
 * 视频播放控件
 *
 */
public class VideoViewPlayer extends RelativeLayout implements MediaPlayer.OnPreparedListener, 
	MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, 
	View.OnTouchListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener{
	
	/**
	 * Callbacks for the fullscreen button; the player only swaps the button's icon and leaves any
	 * orientation change to the listener.
	 */
	public interface PlayerListener{
		public void onLeaveFullscreen();
		public void onEnterFullscreen();
	}
	
	private VideoView videoView; // 播放控件
	private View bottomBar;  // 底部控制条
	private View playButton; // 播放按钮
	private ToggleButton playPauseToggle; // 播放暂停切换按钮
	private Button fullscreenButton; // 全屏按钮
	private TextView timeText; // 时间显示
	private TextView durationText; // 视频时间长度显示
	private SeekBar seekBar; // 进度条
	private ImageView   thumb; // 视频截取图片
	private View   progressIndicator; // 加载中提示
	private PlayerListener playerListener; // 全屏监听器

	private String tag = VideoViewPlayer.class.getName();
	
	// 进度条更新
	private final Handler progressHandler = new Handler(){
		// Message 2 copies the current position into the time label and seek bar, then posts
		// itself again after 1000 ms. Once playback is not running, the toggle and play button
		// switch to paused and the repost is removed, ending the loop until scheduleProgressUpdate
		// starts it again.
		public void handleMessage(Message msg){
			if(msg.what == 2){
				timeText.setText(formatTime(videoView.getCurrentPosition()));
				seekBar.setProgress(videoView.getCurrentPosition());
				progressHandler.sendEmptyMessageDelayed(2, 1000);
				
				if(isPlaying()){
					playPauseToggle.setChecked(true);
					playButton.setVisibility(View.GONE);
				}
				else {
					playPauseToggle.setChecked(false);
					playButton.setVisibility(View.VISIBLE);
					progressHandler.removeMessages(2);
				}
			}
		}
	};
	
	public VideoViewPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOnTouchListener(this);
	}
	
	/**
	 * Returns the UI to idle: stops the progress loop, zeroes the time and seek bar, shows the
	 * play button and hides the buffering indicator.
	 */
	private void resetPlayer(){
		progressHandler.removeMessages(2);
		timeText.setText(formatTime(0));
		seekBar.setProgress(0);
		playButton.setVisibility(View.VISIBLE);
		playPauseToggle.setChecked(false);
		progressIndicator.setVisibility(View.GONE);
	}
	
	public ImageView getThumb(){
		return thumb;
	}
	
	@Override
	public void onClick(View v) {
		// Both play controls restart the progress loop, because the loop stops itself whenever
		// playback is paused. The toggle's checked state has already flipped when onClick runs, so
		// checked means resume.
		switch(v.getId()){
		// 播放按钮
		case R.id.play:
			videoView.start();
			scheduleProgressUpdate();
			thumb.setVisibility(View.GONE);
			break;
		// 播放暂停切换按钮
		case R.id.play_pause:
			if(playPauseToggle.isChecked()){
				videoView.start();
				thumb.setVisibility(View.GONE);
			}
			else{
				videoView.pause();
			}
			scheduleProgressUpdate();
			break;
		
		case R.id.fullscreen:
			if(playerListener != null){
				// 当前为横屏
				if(((Activity)v.getContext()).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
					fullscreenButton.setBackgroundResource(R.drawable.btn_fullscreen);
					playerListener.onLeaveFullscreen();
				}
				// 当前为竖屏
				else{
					fullscreenButton.setBackgroundResource(R.drawable.btn_smallscreen);
					playerListener.onEnterFullscreen();
				}
			}
			break;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		resetPlayer();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		resetPlayer();
		// Returning false makes MediaPlayer go on to call onCompletion, which resets the UI again.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.e(tag, what + ":" + extra);
		// 开始缓冲
		if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START){
			TextView textView =(TextView)progressIndicator.findViewById(R.id.loading_video_percent);
			textView.setText(extra == 0 ? "" : extra + "%");
			progressIndicator.setVisibility(View.VISIBLE);
		}	
		else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END || 
			    what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){
			progressIndicator.setVisibility(View.GONE);
		}
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Duration is in milliseconds, so seek bar values are positions in milliseconds that
		// seekTo accepts directly.
		seekBar.setMax(mp.getDuration());
		durationText.setText(formatTime(mp.getDuration()));
		scheduleProgressUpdate();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeking happens only when the user releases the bar, not on each progress change.
		int progress = seekBar.getProgress();
		if(videoView != null){
			videoView.seekTo(progress);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN toggles the control bar, and returning false leaves the event
		// unconsumed.
		if(event.getAction() != MotionEvent.ACTION_DOWN)
			return super.onTouchEvent(event);
		
		// 点击显示或隐藏控制条
		if(bottomBar.getVisibility() == View.VISIBLE)
			hideControls();
		else
			showControls();
		return false;
	}
	
	public void setOnPlayerListener(PlayerListener listener){
		playerListener = listener;
	}
	
	public void setThumb(Bitmap bitmap){
		thumb.setImageBitmap(bitmap);
	}
	
	/**
	 * Milliseconds to text: 3,725,000 ms is 3725 s, which gives 1 hour, 2 minutes and 5 seconds,
	 * so 1:02:05; under an hour, 125,000 ms gives 02:05.
	 */
	public static String formatTime(long elapsedTimeMs) {
		int elapsed = (int) elapsedTimeMs / 1000;
		int seconds = elapsed % 60;
		int minutes = (elapsed / 60) % 60;
		int hours = elapsed / 3600;
		
		if(hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		
		return String.format("%02d:%02d", minutes, seconds);
	}
	
	private void hideControls(){
		bottomBar.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_dismiss));
		bottomBar.setVisibility(View.GONE);
	}
	
	@SuppressLint("NewApi")
	private void initViews(){
		// The null check makes view binding and listener registration happen only once per player.
		if(videoView == null){
			videoView = (VideoView)findViewById(R.id.videoView);
			videoView.setOnPreparedListener(this);
			videoView.setOnInfoListener(this);
			videoView.setOnCompletionListener(this);
			videoView.setOnErrorListener(this);
			
			seekBar = (SeekBar)findViewById(R.id.player_seekbar);
			seekBar.setOnSeekBarChangeListener(this);
			
			playButton = findViewById(R.id.play);
			playButton.setOnClickListener(this);
			
			timeText = (TextView)findViewById(R.id.time);
			durationText = (TextView)findViewById(R.id.duration);
			
			playPauseToggle = (ToggleButton)findViewById(R.id.play_pause);
			playPauseToggle.setOnClickListener(this);
			
			fullscreenButton = (Button)findViewById(R.id.fullscreen);
			fullscreenButton.setOnClickListener(this);
			
			bottomBar = findViewById(R.id.bottombar);
			progressIndicator = findViewById(R.id.progress_indicator);
			thumb = (ImageView)findViewById(R.id.videoview_thumb);
		}
	}
	
	private void showControls(){
		bottomBar.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_show));
		bottomBar.setVisibility(View.VISIBLE);
	}
	
	private void scheduleProgressUpdate(){
		// The 10 ms delay runs the first update almost at once; the handler then repeats every
		// second.
		progressHandler.sendEmptyMessageDelayed(2, 10);
	}
	
	// 播放Uri
	public void playUri(Uri videoUri){
		initViews();
		// Starts playback right after setting the URI and hides the cover thumbnail and play
		// button at once.
		videoView.setVideoURI(videoUri);
		videoView.start();
		thumb.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
	}

	public void stopPlayback(){
		videoView.stopPlayback();
	}
	
	// 设置视频Uri并显示缩略图
	public void setVideoUri(Uri videoUri){
		initViews();
 		// Sets the source without starting playback and shows the thumbnail as a cover until play
 		// is pressed.
 		videoView.setVideoURI(videoUri);
 		progressIndicator.setVisibility(View.GONE);
 		thumb.setVisibility(View.VISIBLE);
	}
	
	public boolean isPlaying(){
		return videoView.isPlaying();
	}
}
