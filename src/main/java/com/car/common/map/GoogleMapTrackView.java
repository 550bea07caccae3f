/*
 * Shows a driving track on a Google Maps MapView: a recorded GPS path becomes coloured polylines,
 * a car marker follows live segments, and device positions from the fused location client and the
 * map's own location layer are passed to the base class. Construction inflates the layout, starts
 * the location client connection and hands the on-screen controls to the base view. The host must
 * forward lifecycle calls, because onCreate starts the asynchronous map load and onMapReady stores
 * the map, reapplies the saved location flag and reports the map as loaded. Until then, drawing,
 * camera and snapshot calls return early, and camera moves all pass through updateCamera, which
 * tracks one pending animation.
 */
package com.car.common.map;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.media.tool.GpsPoint;

import java.util.ArrayList;
import java.util.List;

public class GoogleMapTrackView extends MapTrackView
		implements //
		OnMapReadyCallback, //
		GoogleApiClient.ConnectionCallbacks, //
		GoogleApiClient.OnConnectionFailedListener, //
		LocationListener {

	/**
	 * Shared by all instances and increased on each setupView, so each view gets its own log tag
	 * suffix, starting at 1.
	 */
	private static int instanceCount = 1;

	private MapView mapView;
	private GoogleApiClient apiClient;
	private GoogleMap googleMap;

	/**
	 * Only the first camera update jumps straight to its target; later ones animate.
	 */
	private boolean firstCameraMove = true;
	/**
	 * Kept so a choice made before the map exists can be applied in onMapReady.
	 */
	private boolean locationEnabled;

	/**
	 * Rebuilt on each drawTrack with one entry per path segment; its current size picks the next
	 * segment's colour.
	 */
	private List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();

	private Marker carMarker;
	private BitmapDescriptor carIcon;
	/**
	 * The update whose animation is running, or null; its own finish or cancel callback clears it.
	 */
	private CameraUpdate pendingCamera;

	public GoogleMapTrackView(Context context) {
		super(context);
		setupView(context);
	}

	public GoogleMapTrackView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupView(context);
	}

	public GoogleMapTrackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}

	private static LatLng toLatLng(GeoPoint p) {
		return new LatLng(p.latitude, p.longitude);
	}

	/**
	 * The southwest corner becomes the start of the range and the northeast corner its end.
	 */
	private static LatLngRange toRange(LatLngBounds bs) {
		LatLngRange range = new LatLngRange();
		range.startLat = bs.southwest.latitude;
		range.startLng = bs.southwest.longitude;
		range.endLat = bs.northeast.latitude;
		range.endLng = bs.northeast.longitude;
		return range;
	}

	/**
	 * Both corners go through the builder, so the bounds cover them even if start lies north or
	 * east of end.
	 */
	private static LatLngBounds toBounds(LatLngRange range) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(new LatLng(range.startLat, range.startLng));
		builder.include(new LatLng(range.endLat, range.endLng));
		return builder.build();
	}

	private void setupView(Context context) {
		// Appends to the inherited tag, so the first view logs under a tag ending in Google_1, the
		// second in Google_2.
		TAG += "Google_" + instanceCount++;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.googlemap_track_view, this);
		mapView = (MapView) findViewById(R.id.map);
		Log.d(TAG, "google api client connect...");
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
		builder.addConnectionCallbacks(this);
		builder.addOnConnectionFailedListener(this);
		builder.addApi(LocationServices.API);
		apiClient = builder.build();
		// Connecting is asynchronous; the result arrives in onConnected or onConnectionFailed.
		apiClient.connect();

		RowViewHolder controls = new RowViewHolder();
		controls.myLocationButton = findViewById(R.id.my_location);
		controls.carLocationButton = findViewById(R.id.car_location);
		controls.zoomInButton = findViewById(R.id.tarck_zoom_in);
		controls.zoomOutButton = findViewById(R.id.tarck_zoom_out);
		controls.infoText = (TextView) findViewById(R.id.googlemap_track_time);
		super.initView(controls);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// Turning the location layer off can throw, so the error is only logged and teardown still
		// reaches the map view and the client.
		try {
			if (googleMap != null) {
				googleMap.setMyLocationEnabled(false);
			}
		} catch (Exception e) {
			Log.w(TAG, "setMyLocationEnable false error:" + e);
		}
		if (mapView != null) {
			mapView.onDestroy();
		}
		// Updates are removed only while connected, but disconnect runs either way.
		if (apiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
		}
		apiClient.disconnect();
		// With both fields null, later draw, camera and snapshot calls return early.
		mapView = null;
		googleMap = null;
	}

	@Override
	public void onResume() {
		if (mapView != null) {
			Log.d(TAG, "onResume");
			mapView.onResume();
		} else {
			Log.w(TAG, "onResume but mMapView not ready");
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Fixes that arrive before the map is ready are dropped; both location sources end up
		// here.
		if (location != null && googleMap != null) {
			super.updateLocation(new GeoPoint(GpsPoint.COORD_TYPE_GPS, location.getLatitude(), //
					location.getLongitude()));
		}
	}

	/**
	 * 设置是否显示当前位置
	 */
	@Override
	public void setLocationEnabled(boolean enabled) {
		locationEnabled = enabled;
		if (googleMap != null) {
			Log.i(TAG, "setLocationEnabled(" + enabled + ")");
			if (enabled) {
				// From API 23 both fine and coarse permission must be granted, otherwise the layer
				// stays off while locationEnabled still holds true.
				if (Build.VERSION.SDK_INT >= 23) {
					if (getContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
							&& getContext().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						googleMap.setMyLocationEnabled(true);
					}
				} else {
					googleMap.setMyLocationEnabled(true);
				}
			} else {
				googleMap.setMyLocationEnabled(false);
			}
		}
	}

	@Override
	protected void clearOverlays() {
		Log.d(TAG, "map clear");
		// The marker reference is reset because clear removed it, so the next drawTrackSegment
		// creates a new one.
		if (googleMap != null) {
			googleMap.clear();
		}
		carMarker = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		// The map view must be created before getMapAsync, and mapView is non-null only until
		// onDestroy.
		mapView.onCreate(null);
		Log.d(TAG, "getMapAsync");
		mapView.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		Log.d(TAG, "onMapReady");
		carIcon = BitmapDescriptorFactory.fromResource(R.drawable.car);
		googleMap = map;
		//地图控件
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		// Applies the flag that may have been set while the map was still null.
		setLocationEnabled(locationEnabled);
		// Positions from the map's location layer take the same path as fused updates, so the base
		// class receives both.
		googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

			@Override
			public void onMyLocationChange(Location location) {
				onLocationChanged(location);
			}
		});
		super.onMapLoaded();
	}

	@Override
	public void onPause() {
		if (mapView != null) {
			Log.d(TAG, "onPause");
			mapView.onPause();
		} else {
			Log.w(TAG, "onPause but mMapView not ready");
		}
	}

	@Override
	protected void drawTrackSegment(GpsPoint point, GpsPoint lastPoint) {
		// Draws incrementally: the marker is created on first use, and each call with a previous
		// point adds a two-point line in the first colour; with no previous point it only moves
		// the marker.
		if (googleMap == null) {
			Log.w(TAG, "mMap is not ready.");
			return;
		}
		Log.v(TAG, "draw car marker :" + point.id + ",corrdtype:" + point.coordType);
		LatLng latlng = new LatLng(point.latitude, point.longitude);
		if (carMarker == null) {
			//car marker
			MarkerOptions ops = new MarkerOptions();
			ops.position(latlng);
			ops.icon(carIcon);
			ops.flat(true);
			carMarker = googleMap.addMarker(ops);
		}
		if (lastPoint != null) {
			//line
			LatLng lastLatLng = new LatLng(lastPoint.latitude, lastPoint.longitude);
			List<LatLng> latlngs = new ArrayList<LatLng>();
			latlngs.add(lastLatLng);
			latlngs.add(latlng);
			PolylineOptions polyOp = new PolylineOptions();
			polyOp.width(10.0f);
			polyOp.color(MapTrackView.COLORS[0]);
			polyOp.addAll(latlngs);
			googleMap.addPolyline(polyOp);
		}
		//update car marker
		carMarker.setPosition(latlng);
		// A heading of 370 becomes 10; Java keeps the sign, so -10 stays -10.
		carMarker.setRotation(point.heading % 360);
	}

	@Override
	protected void drawTrack(PathData path) {
		// draw line
		if (googleMap != null) {
			// A full redraw starts from an empty map, so the marker is recreated by the next
			// segment.
			googleMap.clear();
		}
		carMarker = null;
		polylines.clear();
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		// Each segment becomes one polyline, and the bounds take in every point of every segment.
		for (ArrayList<GpsPoint> segment : path.segments) {
			ArrayList<LatLng> latlngs = new ArrayList<LatLng>();
			for (GpsPoint point : segment) {
				LatLng latlng = new LatLng(point.latitude, point.longitude);
				latlngs.add(latlng);
				boundsBuilder.include(latlng);
			}
			PolylineOptions polyLine = new PolylineOptions();
			polyLine.width(10.0f);
			// Colours cycle by segment index: with three colours, the fourth segment uses
			// COLORS[0] again.
			polyLine.color(//
					MapTrackView.COLORS[polylines.size() % MapTrackView.COLORS.length]);
			polyLine.addAll(latlngs);
			polylines.add(polyLine);
		}
		// The bounds builder throws if it got no points, as when every segment is empty; the catch
		// keeps that from escaping.
		try {
			if (!polylines.isEmpty() && googleMap != null) {
				for (PolylineOptions polyLine : polylines) {
					googleMap.addPolyline(polyLine);
				}
				// Hands the whole track's bounds to the base camera logic, with no single
				// location.
				animateMapStatus(null, toRange(boundsBuilder.build()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callers check that the map is non-null first. If an earlier animation is still pending, the
	 * camera first jumps to that target, so the new animation starts where the earlier one would
	 * have ended.
	 */
	private final void updateCamera(final CameraUpdate cameraUpdate) {
		if (firstCameraMove) {
			Log.v(TAG, "updateCamera: first move camera");
			googleMap.moveCamera(cameraUpdate);
			firstCameraMove = false;
		} else {
			if (pendingCamera != null) {
				googleMap.moveCamera(pendingCamera);
				Log.v(TAG, "updateCamera: move pending camera:" + pendingCamera);
			}
			pendingCamera = cameraUpdate;
			Log.v(TAG, "updateCamera: animate camera:" + pendingCamera);

			googleMap.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {

				@Override
				public void onCancel() {
					Log.v(TAG, "updateCamera: oncancel:" + cameraUpdate + "/" + pendingCamera);
					// Identity check, so a callback from an older update does not clear a newer
					// pending one.
					if (pendingCamera == cameraUpdate) {
						pendingCamera = null;
					}
				}

				@Override
				public void onFinish() {
					Log.v(TAG, "updateCamera: onfinish:" + cameraUpdate + "/" + pendingCamera);
					if (pendingCamera == cameraUpdate) {
						pendingCamera = null;
					}
				}
			});
		}
	}

	/**
	 * 由于缩放和过渡是同时进行的，因此不能立即获取缩放完成后的结果。
	 */
	@Override
	protected float zoomBy(final LatLngRange range, final GeoPoint location, final float zoom) {
		// Returns zoom 0 while the map is not ready.
		if (googleMap == null) {
			return 0;
		}
		if (range != null) {
			Log.v(TAG, "doAnimateMapStatus bound:" + range);
			// Fits the range with 100 pixels of padding.
			updateCamera(CameraUpdateFactory.newLatLngBounds(toBounds(range), 100));
			// Read at once, so after an animated move this is the zoom before the move ends; only
			// the first, instant move gives the new value.
			return googleMap.getCameraPosition().zoom;
		} else if (location != null) {
			Log.v(TAG, "doAnimateMapStatus latlng:" + location + ",zoom:" + zoom);
			// A zoom of 0 recentres and keeps the current zoom; any other value recentres at that
			// level.
			updateCamera(zoom == 0.0f ? CameraUpdateFactory.newLatLng(toLatLng(location)) : //
						 CameraUpdateFactory.newLatLngZoom(toLatLng(location), zoom));
			return googleMap.getCameraPosition().zoom;
		} else if (zoom != 0) {
			Log.v(TAG, "doAnimateMapStatus, zoom:" + zoom);
			// 1000 zooms in one step, 2000 zooms out one step, and any other non-zero value is an
			// absolute level; for example 15 gives zoomTo(15).
			updateCamera(zoom == 1000.0f ? CameraUpdateFactory.zoomIn() : //
						 zoom == 2000.0f ? CameraUpdateFactory.zoomOut() : //
								 CameraUpdateFactory.zoomTo(zoom));
		}
		// With all three arguments empty, no camera move happens and the current zoom is returned.
		return googleMap.getCameraPosition().zoom;
	}

	@Override
	public void setSnapshotListener(final SnapshotListener listener) {
		// Without a map, the listener is never called.
		if (googleMap == null) {
			return;
		}
		googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {

			@Override
			public void onSnapshotReady(Bitmap bitmap) {
				listener.onSnapshotReady(bitmap);
			}
		});
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.i(TAG, "GoogleApiClient connected");
		// Asks for high-accuracy fixes about every 1000 ms.
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(1000L);
		// Missing location permission throws SecurityException; it is logged and no fused updates
		// follow.
		try {
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
		} catch (SecurityException e) {
			Log.d(TAG, "requestLocationUpdates:" + e);
		}
	}

	/**
	 * 当GOOGLE服务断开时调用
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		Log.i(TAG, "GoogleApiClient connection has been suspend");
	}

	/**
	 * 获取连接失败的错误代码时调用
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i(TAG, "GoogleApiClient connection has failed");
	}
}
