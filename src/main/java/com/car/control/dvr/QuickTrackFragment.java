/*
 * Wraps a map track view inside a relative layout and forwards lifecycle, visibility and GPS calls
 * to it. Pause, resume and stop each run on a handler 500 ms after the call, so they check
 * visibility when they run, not when they were asked. Changing this view's visibility switches the
 * map's location display on or off to match. onDestroy and onPreviewStart both clear the drawn
 * track without destroying the map; only stopTrack calls the map's onDestroy.
 */
package com.car.control.dvr;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cn.carassist.carcloud.R;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.model.LatLng;
import com.car.common.map.MapTrackView;
import com.media.tool.GpsPoint;

public class QuickTrackFragment extends RelativeLayout implements BaiduMap.OnMapClickListener {

	private MapTrackView mapTrackView;
    private Handler handler = new Handler();
    public QuickTrackFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

	public QuickTrackFragment(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initView();
	}

    public QuickTrackFragment(Context context) {
        super(context);
        initView();
    }

    /**
     * Every constructor ends here: the layout is inflated into this view, then a newly created
     * track view is added as the last child, on top of the inflated content.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.quick_track_fragment, this);
        mapTrackView = MapTrackView.create(getContext());
        this.addView(mapTrackView);
    }

    @Override
    public void onMapClick(LatLng point) {
    }

    @Override
    public void onMapPoiClick(MapPoi poi) {
    }

    public void stopTrack() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapTrackView.onDestroy();
            }
        }, 500);
    }

    public void pauseTrack() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapTrackView.onPause();
                // Only a visible layout needs location switched off here, because hiding the
                // layout through setVisibility already switches it off.
                if (getVisibility() == VISIBLE) {
                    mapTrackView.setLocationEnabled(false);
                }
            }
        }, 500);
    }

    public MapTrackView getMapTrackView() {
        return mapTrackView;
    }

    public void setVideoLocation(GpsPoint gpsPoint) {
        mapTrackView.updateGpsData(gpsPoint, true,true);
    }

    @Override
    public void setVisibility(int visibility) {
        // Returning early on an unchanged value keeps repeated calls from setting the location
        // display again.
        if (getVisibility() == visibility) return;

        super.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            mapTrackView.setLocationEnabled(true);
        } else {
            mapTrackView.setLocationEnabled(false);
        }
    }

    public void onDestroy() {
        mapTrackView.clear();
    }

    public void onPreviewStart() {
        mapTrackView.clear();
    }

    public void onCreate(Bundle savedInstanceState) {
        mapTrackView.onCreate(savedInstanceState);
    }

	/**
	 * Location display is turned back on only if the caller asks for it and the layout is still
	 * visible when the delayed task runs; otherwise it is left as it is.
	 */
	public void resumeTrack(final boolean mapLocationEnable) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapTrackView.onResume();
                if (getVisibility() == QuickTrackFragment.VISIBLE && mapLocationEnable){
                    mapTrackView.setLocationEnabled(true);
                }
            }
        }, 500);
    }

}
