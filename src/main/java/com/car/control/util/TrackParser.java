package com.car.control.util;

import com.media.tool.GpsPoint;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Decodes a GPS track: 16-byte big-endian records of time (s), latitude and longitude (degrees x 1e6, WGS-84)
 * and the packed extra word of the cloud's "curgps" (format, altitude, speed, vertical speed), as the DVR
 * writes them into its videos and uploads them to the cloud.
 */
public class TrackParser {
    private static final int RECORD = 16;

    /**
     * @param sortByTime  order the fixes by time (a day's track is joined from several uploads)
     * @param validOnly   leave out fixes without a position
     * @param skipRepeats leave out a fix that repeats the one before it (the car stands still)
     * @return the fixes, or null when there are none
     */
    public static List<GpsPoint> parse(byte[] data, boolean sortByTime, boolean validOnly, boolean skipRepeats) {
        if (data == null) {
            return null;
        }
        List<GpsPoint> points = new ArrayList<GpsPoint>();
        ByteBuffer in = ByteBuffer.wrap(data);
        // Trailing bytes shorter than a record are ignored.
        while (in.remaining() >= RECORD) {
            GpsPoint g = new GpsPoint();
            // id is the index among kept fixes before sorting.
            g.id = points.size();
            // The mask reads the time as unsigned 32-bit.
            g.time = in.getInt() & 0xffffffffL;
            // For example 31234567 gives 31.234567.
            g.latitude = in.getInt() / 1000000.0;
            g.longitude = in.getInt() / 1000000.0;
            int ex = in.getInt();
            // Top 2 bits.
            g.format = ex >>> 30;
            // Bits 29 to 16 as a signed 14-bit value: the left shift drops the format bits and the
            // arithmetic right shift sign-extends. All ones gives -1.
            g.altitude = (ex << 2) >> 18;
            // Bits 15 to 7, 9 bits unsigned.
            g.speed = (ex & 0xffff) >>> 7;
            g.verticalSpeed = ex & 0x7f;
            if (!validOnly || g.isValid()) {
                points.add(g);
            }
        }
        if (sortByTime) {
            // The sort is stable, so fixes with equal times keep their order in the data.
            Collections.sort(points, new Comparator<GpsPoint>() {
                @Override
                public int compare(GpsPoint a, GpsPoint b) {
                    return Long.compare(a.time, b.time);
                }
            });
        }
        if (skipRepeats) {
            List<GpsPoint> moved = new ArrayList<GpsPoint>();
            for (GpsPoint g : points) {
                // A fix is compared with the last one kept, not the last one parsed.
                if (moved.isEmpty() || g.differsFrom(moved.get(moved.size() - 1))) {
                    moved.add(g);
                }
            }
            points = moved;
        }
        // Callers get null both for missing data and for no remaining fixes.
        return points.isEmpty() ? null : points;
    }
}
