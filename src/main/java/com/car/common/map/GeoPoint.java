/*
 * Holds a latitude/longitude pair tagged with a coordinate type; a point within 0.0001 of zero on
 * both axes counts as having no coordinates.
 */
package com.car.common.map;

final class GeoPoint {
	public int coordType;

	double latitude;
	double longitude;

	public GeoPoint(int coordType, double latitude, double longitude) {
		this.coordType = coordType;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public boolean hasCoordinates() {
		boolean atOrigin = Math.abs(latitude) < 0.0001 && Math.abs(longitude) < 0.0001;
		return !atOrigin;
	}

	@Override
	public String toString() {
		return latitude + "/" + longitude + ",coord:" + coordType;
	}
}
