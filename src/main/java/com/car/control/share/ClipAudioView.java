/*
 * Ties a MediaPlayer to a ClipAudioBar so that a start point can be picked in an audio file while
 * it plays in a loop. setClipAudioFile prepares the file asynchronously. Once it is prepared,
 * playback starts, the bar gets the duration in milliseconds, and a handler tick begins checking
 * the position once a second. The bar reports range changes through the listener methods, which
 * store startTime and endTime for the tick, the completion listener and the release callbacks to
 * seek to. release frees the player and stops the tick, which otherwise keeps rescheduling itself.
 */
package com.car.control.share;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class ClipAudioView extends RelativeLayout implements ClipAudioBar.TimeRangeListener {

    private ClipAudioBar clipBar;
    private TextView totalTimeText;
    private TextView startTimeText;
    private MediaPlayer player;
    private File audioFile;
    private long duration;

    private long startTime = 0;
    private long  endTime  = 0;
    /**
     * Handler tick: once a range is known, a position before startTime or past endTime seeks back
     * to startTime. It then moves the bar's progress line.
     */
    private final Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0x110:
                // endTime becomes non-zero only after the bar reports a range, which needs
                // setTimeLength to run on a bar that has already been drawn.
                if (player != null && player.isPlaying() && endTime != 0) {
                    long curPos = player.getCurrentPosition();
                    if (curPos < startTime) {
                        player.seekTo((int) startTime);
                        curPos = startTime;
                    }
                    if (curPos > endTime) {
                        player.seekTo((int) startTime);
                        curPos = startTime;
                    }
                    clipBar.setProgressTime(curPos);
                }
                // Removing before queueing keeps at most one tick pending even when onPrepared
                // also sends one. The loop runs while playback is paused too, and stops only in
                // release.
                removeMessages(0x110);
                sendEmptyMessageDelayed(0x110, 1000);
                break;
            default:
                break;
            }
        }
    };

    public ClipAudioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews();
    }

    public ClipAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public ClipAudioView(Context context) {
        super(context);

        initViews();
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setClipAudioFile(File audio) {
        audioFile = audio;
        // The player and its listeners are created once and then reused; later calls reset it so
        // that a new data source can be set.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    player.start();

                    progressHandler.removeMessages(0x110);
                    progressHandler.sendEmptyMessage(0x110);

                    // getDuration is in milliseconds, so the bar, startTime and endTime all work
                    // in milliseconds. setTimeLength also makes the bar report its initial range
                    // here.
                    duration = player.getDuration();
                    clipBar.setTimeLength(duration);

                    DecimalFormat df=new DecimalFormat();
                    df.applyPattern("0.0");
                    String desc = getContext().getString(R.string.clip_audio_duration);
                    String unit = getContext().getString(R.string.short_second);
                    // Shown with one decimal, e.g. 83456 ms gives 83.5 followed by the seconds
                    // unit.
                    totalTimeText.setText(desc+": "+df.format(duration/1000.0f)+unit);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (player != null) {
                        // At the end of the file, playback restarts from startTime rather than
                        // from the beginning.
                        player.seekTo((int) startTime);
                        player.start();
                    }
                }
            });
        } else {
            player.reset();
        }
        // Failures are only printed. prepareAsync is then not reached or does not complete, so no
        // playback or tick starts.
        try {
            player.setDataSource(audioFile.getAbsolutePath());
            player.prepareAsync();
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

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.clip_audio_view, this);

        startTimeText = (TextView) findViewById(R.id.clip_audio_time);
        totalTimeText = (TextView) findViewById(R.id.total_audio_time);
        clipBar = (ClipAudioBar) findViewById(R.id.clip_audio_bar);
        clipBar.setOnTimeChangeListener(this);
    }

    public void release() {
        if (player != null) {
            player.reset();
            player.release();
            // Clearing the field makes a later setClipAudioFile build a new player.
            player = null;
        }
        // Runs even when there is no player, so a tick queued earlier is always cancelled.
        progressHandler.removeMessages(0x110);
    }

    @Override
    public void onLeftReleased() {
        if (player != null) {
            // Moves both playback and the progress line to the new start once the left handle is
            // let go.
            player.seekTo((int) startTime);
            clipBar.setProgressTime(startTime);
        }
    }

    @Override
    public void onRightReleased() {
        if (player != null) {
            player.seekTo((int) endTime);
            clipBar.setProgressTime(endTime);
        }
    }

    @Override
    public void onRangeChanged(long min, long max) {
        // Both values are milliseconds, converted by the bar from its edge positions using the
        // player duration.
        startTime = min;
        endTime   = max;

        DecimalFormat df=new DecimalFormat();
        df.applyPattern("0.0");
        String desc = getContext().getString(R.string.clip_audio_startpos);
        String unit = getContext().getString(R.string.short_second);
        // For example, 12345 ms is shown as 12.3 plus the seconds unit.
        startTimeText.setText(desc+": "+df.format(startTime/1000.0f)+unit);
    }
}
