package com.car.common.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.media.tool.GpsPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaiduMapTrackView extends MapTrackView implements BDLocationListener {
	// Baidu's own coordinates (BD-09), as the location client reports them
	private static final int COORD_BD09 = 2;

	private TextureMapView mapView;
	private BaiduMap baiduMap;
	private LocationClient locationClient;
	private Marker carMarker;
	private BitmapDescriptor carIcon = BitmapDescriptorFactory.fromResource(R.drawable.car);

	public BaiduMapTrackView(Context context) {
		super(context);
		TAG += "Baidu";
		LayoutInflater.from(context).inflate(R.layout.baidumap_track_view, this);
		mapView = (TextureMapView) findViewById(R.id.bmap);
		mapView.showZoomControls(false);
		baiduMap = mapView.getMap();

		locationClient = new LocationClient(context.getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(this);

		RowViewHolder controls = new RowViewHolder();
		controls.followButton = (ImageView) findViewById(R.id.map_follow);
		controls.myLocationButton = findViewById(R.id.my_location);
		controls.carLocationButton = findViewById(R.id.car_location);
		controls.zoomInButton = findViewById(R.id.tarck_zoom_in);
		controls.zoomOutButton = findViewById(R.id.tarck_zoom_out);
		controls.infoText = (TextView) findViewById(R.id.googlemap_track_time);
		super.initView(controls);
	}

	private static LatLng toBaidu(int coordType, double latitude, double longitude) {
		LatLng latLng = new LatLng(latitude, longitude);
		if (coordType == COORD_BD09) {
			return latLng;
		}
		CoordinateConverter converter = new CoordinateConverter();
		converter.from(coordType == GpsPoint.COORD_COMMON ? CoordinateConverter.CoordType.COMMON
				: CoordinateConverter.CoordType.GPS);
		converter.coord(latLng);
		return converter.convert();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				BaiduMapTrackView.this.onMapLoaded();
			}
		});
	}

	@Override
	public void onResume() {
		mapView.onResume();
	}

	@Override
	public void onPause() {
		mapView.onPause();
	}

	@Override
	public void onDestroy() {
		locationClient.unRegisterLocationListener(this);
		locationClient.stop();
		mapView.onDestroy();
	}

	@Override
	public void setLocationEnabled(boolean enabled) {
		baiduMap.setMyLocationEnabled(enabled);
		if (enabled) {
			locationClient.start();
		} else {
			locationClient.stop();
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location == null) {
			return;
		}
		baiduMap.setMyLocationData(new MyLocationData.Builder().accuracy(location.getRadius())
				.direction(location.getDirection()).latitude(location.getLatitude())
				.longitude(location.getLongitude()).build());
		updateLocation(new GeoPoint(COORD_BD09, location.getLatitude(), location.getLongitude()));
	}

	@Override
	protected float zoomBy(LatLngRange range, GeoPoint location, float zoom) {
		if (range != null) {
			LatLngBounds bounds = new LatLngBounds.Builder().include(new LatLng(range.startLat, range.startLng))
					.include(new LatLng(range.endLat, range.endLng)).build();
			baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds));
		} else if (location != null) {
			LatLng latLng = toBaidu(location.coordType, location.latitude, location.longitude);
			baiduMap.animateMapStatus(zoom == 0 ? MapStatusUpdateFactory.newLatLng(latLng)
					: MapStatusUpdateFactory.newLatLngZoom(latLng, zoom));
		} else if (zoom != 0) {
			baiduMap.animateMapStatus(zoom == 1000 ? MapStatusUpdateFactory.zoomIn()
					: zoom == 2000 ? MapStatusUpdateFactory.zoomOut() : MapStatusUpdateFactory.zoomTo(zoom));
		}
		return baiduMap.getMapStatus().zoom;
	}

	@Override
	protected void drawTrack(PathData path) {
		baiduMap.clear();
		carMarker = null;
		LatLngRange range = new LatLngRange();
		range.startLat = range.startLng = Double.MAX_VALUE;
		range.endLat = range.endLng = -Double.MAX_VALUE;
		int lines = 0;
		for (ArrayList<GpsPoint> segment : path.segments) {
			List<LatLng> latLngs = new ArrayList<LatLng>();
			for (GpsPoint point : segment) {
				LatLng latLng = toBaidu(point.coordType, point.latitude, point.longitude);
				latLngs.add(latLng);
				range.startLat = Math.min(range.startLat, latLng.latitude);
				range.startLng = Math.min(range.startLng, latLng.longitude);
				range.endLat = Math.max(range.endLat, latLng.latitude);
				range.endLng = Math.max(range.endLng, latLng.longitude);
			}
			baiduMap.addOverlay(new PolylineOptions().width(10).color(COLORS[lines++ % COLORS.length])
					.points(latLngs));
		}
		if (lines > 0) {
			animateMapStatus(null, range);
		}
	}

	@Override
	protected void drawTrackSegment(GpsPoint point, GpsPoint lastPoint) {
		Log.v(TAG, "draw car marker :" + point.id + ",coordtype:" + point.coordType);
		LatLng latLng = toBaidu(point.coordType, point.latitude, point.longitude);
		if (carMarker == null) {
			carMarker = (Marker) baiduMap.addOverlay(new MarkerOptions().position(latLng).icon(carIcon).zIndex(9));
		}
		if (lastPoint != null) {
			LatLng last = toBaidu(lastPoint.coordType, lastPoint.latitude, lastPoint.longitude);
			baiduMap.addOverlay(new PolylineOptions().width(10).color(COLORS[0]).points(Arrays.asList(last, latLng)));
		}
		carMarker.setPosition(latLng);
		// Baidu turns markers counter-clockwise
		carMarker.setRotate((360 - point.heading % 360) % 360);
		if (followCar) {
			baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(latLng));
		}
	}

	@Override
	protected void clearOverlays() {
		baiduMap.clear();
		carMarker = null;
	}

	@Override
	public void setSnapshotListener(final SnapshotListener listener) {
		baiduMap.snapshot(new BaiduMap.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady(Bitmap bitmap) {
				listener.onSnapshotReady(bitmap);
			}
		});
	}
}
