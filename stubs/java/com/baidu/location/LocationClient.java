/*
 * Fixes come only from the platform GPS provider, and openGps is never read, whereas the SDK also
 * locates by network.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Baidu location SDK's LocationClient (SDK not served): reports the fixes of the platform's
 * GPS provider (which a test or the start sets), turned into the coordinate type asked for.
 */
public class LocationClient {
    private final LocationManager manager;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(location);
        }
    };

    public LocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener l) {
        listeners.add(l);
    }

    public void unRegisterLocationListener(BDLocationListener l) {
        listeners.remove(l);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Math.max(option.scanSpan, 0), 0,
                    platformListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            return;
        }
        final Location last = lastLocation();
        if (last != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    report(last);
                }
            });
        }
    }

    public void stop() {
        started = false;
        manager.removeUpdates(platformListener);
    }

    public BDLocation getLastKnownLocation() {
        Location last = lastLocation();
        return last == null ? null : toBDLocation(last);
    }

    private Location lastLocation() {
        try {
            return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private void report(Location location) {
        if (!started) {
            return;
        }
        BDLocation bd = toBDLocation(location);
        for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
            l.onReceiveLocation(bd);
        }
    }

    private BDLocation toBDLocation(Location location) {
        LatLng p = new LatLng(location.getLatitude(), location.getLongitude());
        if ("bd09ll".equals(option.coorType)) {
            p = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(p).convert();
        }
        // The address is only the coordinates as text, not a street address as the SDK's reverse
        // geocoding gives.
        String addr = option.needAddress ? String.format(Locale.US, "%.6f,%.6f", p.latitude, p.longitude) : null;
        return new BDLocation(p.latitude, p.longitude, location.getAccuracy(), location.getBearing(), addr);
    }
}
