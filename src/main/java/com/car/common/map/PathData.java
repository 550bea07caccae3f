/*
 * Groups GPS points into one flat list and a list of segment lists; both start empty, and the
 * final fields keep the same list objects.
 */
package com.car.common.map;

import com.media.tool.GpsPoint;

import java.util.ArrayList;

final class PathData {
	public final ArrayList<GpsPoint> points;
	public final ArrayList<ArrayList<GpsPoint>> segments;

	public PathData() {
		this.points = new ArrayList<GpsPoint>();
		this.segments = new ArrayList<ArrayList<GpsPoint>>();
	}

	@Override
	public String toString() {
		return "segs:" + segments.size() + ",total:" + points.size();
	}
}
