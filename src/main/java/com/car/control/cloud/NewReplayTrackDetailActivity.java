/*
 * Replays a recorded GPS track for one serial number and date on a map, with a seek bar and a
 * play/pause button. loadTrack reads KEY_SN and KEY_DATE from the intent, requests the data over
 * WebSocketUtil, parses it with TrackParser and passes the points to MapTrackView.showTrack.
 * onTrackLoaded, the map listener callback, stores the points and sizes the seek bar. Moving the
 * bar shows the point at that index, and playback is message 1 rescheduling itself every playDelay
 * ms to advance the bar.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.cloud.FuncDateInfo;
import com.car.cloud.WebSocketUtil;
import com.car.common.map.MapTrackView;
import com.car.control.BaseActivity;
import com.car.control.util.TrackParser;
import com.media.tool.GpsPoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NewReplayTrackDetailActivity extends BaseActivity implements MapTrackView.MapTrackListener {
    private MapTrackView mapView;
    private SeekBar seekBar;
    private ProgressDialog progressDialog;
    private List<GpsPoint> trackPoints = new ArrayList<>();
    /**
     * When the track has at least this many points, each tick jumps max / 400 points; for example,
     * 1200 points advance by 3 per tick, or 400 ticks of 200 ms, about 80 s per loop.
     */
    private int progressStep = 400;
    private int playDelay = 200;
    private ImageView playButton;
    private boolean playing = false;
    private Handler playHandler = new ReplayHandler(this);

    /**
     * Holds the activity weakly, so queued delayed ticks do not keep a destroyed activity alive;
     * ticks that arrive after it is collected are dropped.
     */
    static final class ReplayHandler extends Handler {
        private final WeakReference<NewReplayTrackDetailActivity> activityRef;

        ReplayHandler(NewReplayTrackDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NewReplayTrackDetailActivity activity = activityRef.get();
            if (activity != null) {
                activity.handlePlayTick(msg);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("NewReplayTrackDetailAct", "onCreate: ");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_fragment);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            setActionBarMidtitleAndUpIndicator(this, getTitle().toString(), getString(R.string.track_fragment));
        }
        findViewById(R.id.track_calendar).setVisibility(View.GONE);
        findViewById(R.id.baidumap_tarck_share).setVisibility(View.GONE);

        // The map is created in code and its lifecycle is forwarded by hand: onCreate here,
        // onResume and onPause after a delay, and onDestroy.
        mapView = MapTrackView.create(this);
        mapView.onCreate(savedInstanceState);
        mapView.setMapListener(this);
        RelativeLayout mapParent = findViewById(R.id.tarck_map_view_parent);
        mapParent.addView(mapView);

        playButton = findViewById(R.id.play_pause);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play is ignored until at least two points are loaded; trackPoints becomes null
                // after a failed load, which also blocks it.
                if (trackPoints == null || trackPoints.size() < 2) {
                    return;
                }
                if (playing) {
                    playButton.setImageResource(R.drawable.btn_play);
                    playing = false;
                    // Removing message 1 cancels the pending tick, so the pause takes effect
                    // before the next advance.
                    playHandler.removeMessages(1);
                } else {
                    playButton.setImageResource(R.drawable.btn_pause);
                    playing = true;
                    playHandler.sendEmptyMessageDelayed(1, playDelay);
                }
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.process_track_tip));

        seekBar = findViewById(R.id.track_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar's max equals the point count, so progress can reach size. For example,
                // with 50 points, progress 50 is skipped and only 0 to 49 are shown.
                if (trackPoints == null || (trackPoints.size() <= progress)) {
                    return;
                }
                GpsPoint toUse = trackPoints.get(progress);
                //Show gps point
                mapView.setGpsWithRecenter(toUse, playing);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        Intent intent = getIntent();
        loadTrack(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("NewReplayTrackDetailAct", "onNewIntent()");
        loadTrack(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops and the button resets immediately, while the map pause and location
        // shutdown run 500 ms later on playHandler.
        playHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapView.onPause();
                mapView.setLocationEnabled(false);
            }
        }, 500);

        playButton.setImageResource(R.drawable.btn_play);
        playing = false;
        playHandler.removeMessages(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        playHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapView.onResume();
                mapView.setLocationEnabled(true);
            }
        }, 500);
    }

    /**
     * The progress dialog is shown before the request and is dismissed in onTrackLoaded or in the
     * failure branch of showTrack. Replies with a code other than OK are ignored here.
     */
    private void loadTrack(Intent intent) {
        progressDialog.show();
        String serialNumber = intent.getStringExtra("KEY_SN");
        String date = intent.getStringExtra("KEY_DATE");
        WebSocketUtil.getInstance().getGpsData(serialNumber, date, new WebSocketUtil.ReplyHandler() {
            @Override
            public void onReply(int code, JSONObject json, byte[] data) {
                if (code == WebSocketUtil.OK) {
                    // Both the binary track data and the JSON are needed; if either is missing,
                    // showTrack(null, null) reports the error.
                    if (data != null && json != null) {
                        List<GpsPoint> list = TrackParser.parse(data, true, false,true);
                        FuncDateInfo funcDateInfo = FuncDateInfo.fromJson(json);
                        showTrack(funcDateInfo, list);
                    } else {
                        showTrack(null, null);
                    }
                }
            }
        });

    }

    @Override
    public void onTrackLoadStart() {

    }

    @Override
    public void onTrackLoaded(List<GpsPoint> list) {
        // Fewer than two points counts as failure: the dialog closes, trackPoints is set to null
        // so play stays disabled, an error toast appears and the map is cleared.
        if (list == null || list.size() < 2) {
            progressDialog.dismiss();
            trackPoints = null;
            Toast.makeText(NewReplayTrackDetailActivity.this, R.string.process_track_error, Toast.LENGTH_SHORT).show();
            mapView.clear();
        } else {
            this.trackPoints = list;
            progressDialog.dismiss();
            // The max is set to the point count, then the bar resets to 0 and the map shows the
            // first point.
            seekBar.setMax(trackPoints.size());
            seekBar.setProgress(0);
            mapView.setGpsWithRecenter(trackPoints.get(0), playing);
        }
    }

    /**
     * The failure path shows an error, clears the map and posts the dialog dismissal to
     * playHandler. That handler was created with the activity, so the dismissal runs on that
     * activity's thread.
     */
    private void showTrack(FuncDateInfo searchInfo, List<GpsPoint> list) {
        if (searchInfo == null || list == null) {
            Toast.makeText(NewReplayTrackDetailActivity.this, R.string.process_track_error, Toast.LENGTH_SHORT).show();
            mapView.clear();
            playHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
            return;
        }
        mapView.showTrack(list);
    }


    /**
     * Advances by max / progressStep, or by 1 for short tracks, then wraps with modulo so playback
     * loops until it is paused. For example, with max 50, progress 49 becomes 50 % 50 = 0; with
     * max 1200, progress 1197 + 3 also wraps to 0.
     */
    public void handlePlayTick(Message msg) {
        if (msg.what == 1) {
            int current = seekBar.getProgress();
            if (seekBar.getMax() >= progressStep) {
                current += seekBar.getMax() / progressStep;
            } else {
                current += 1;
            }
            current = current % seekBar.getMax();
            seekBar.setProgress(current);
            playHandler.sendEmptyMessageDelayed(1, playDelay);
        }
    }
}
