package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Baidu search SDK's ReverseGeoCodeResult (SDK not served). With no place database here,
 * the address is the point's coordinates, the city and province the same rounded to 0.1 and 1 degree.
 */
public class ReverseGeoCodeResult extends SearchResult {
    private final String address;
    private final ArrayList<PoiInfo> pois = new ArrayList<PoiInfo>();
    private final AddressComponent detail = new AddressComponent();

    ReverseGeoCodeResult(LatLng p) {
        address = String.format(Locale.US, "%.6f,%.6f", p.latitude, p.longitude);
        PoiInfo poi = new PoiInfo();
        poi.name = address;
        poi.address = address;
        poi.location = p;
        pois.add(poi);
        detail.city = String.format(Locale.US, "%.1f,%.1f", p.latitude, p.longitude);
        detail.province = String.format(Locale.US, "%.0f,%.0f", p.latitude, p.longitude);
    }

    public String getAddress() {
        return address;
    }

    public List<PoiInfo> getPoiList() {
        return pois;
    }

    public AddressComponent getAddressDetail() {
        return detail;
    }

    public static class AddressComponent {
        public String city;
        public String province;
    }
}
