package com.media.tool;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the vendor MediaTool SDK's GpsPoint (not served by any registry): one GPS fix of a DVR,
 * with the members the app uses. The coordinate-type constants are spelled the three ways the callers use.
 */
public class GpsPoint {
    public static final int COORD_GPS = 0;          // WGS-84, as the DVR records it
    public static final int COORD_TYPE_GPS = COORD_GPS;
    public static final int GPS_COORD = COORD_GPS;
    public static final int COORD_COMMON = 1;       // GCJ-02
    public static final int COORD_TYPE_COMMON = COORD_COMMON;
    public static final int COMMON_COORD = COORD_COMMON;
    public static final int FORMAT_EXTENDED = 3;    // both top bits of the packed extra word

    public int id;
    public long time;           // seconds
    public double latitude;
    public double longitude;
    public int coordType = COORD_GPS;
    public int format;
    public int altitude;        // m
    public float speed;         // m/s
    public float heading;       // degrees
    public int verticalSpeed;

    public GpsPoint() {
    }

    public GpsPoint(GpsPoint g) {
        id = g.id;
        time = g.time;
        latitude = g.latitude;
        longitude = g.longitude;
        coordType = g.coordType;
        format = g.format;
        altitude = g.altitude;
        speed = g.speed;
        heading = g.heading;
        verticalSpeed = g.verticalSpeed;
    }

    public boolean isValid() {
        return (latitude != 0 || longitude != 0) && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    /** close enough in place (1 km) and time (5 min) to join the two fixes with a line */
    public boolean isNear(GpsPoint g) {
        double dy = (g.latitude - latitude) * 111195;
        double dx = (g.longitude - longitude) * 111195 * Math.cos(Math.toRadians(latitude));
        return Math.abs(g.time - time) <= 300 && dx * dx + dy * dy <= 1000 * 1000;
    }

    public boolean differsFrom(GpsPoint g) {
        return g.latitude != latitude || g.longitude != longitude;
    }

    /** the GPS records a DVR embeds in its video: the payload of the file's top-level "gps " box, or null */
    public static byte[] parseGpsData(String videoPath) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(videoPath))) {
            byte[] type = new byte[4];
            while (true) {
                long size = in.readInt() & 0xffffffffL;
                in.readFully(type);
                int head = 8;
                if (size == 1) {
                    size = in.readLong();
                    head = 16;
                }
                if (size < head) return null;
                if ("gps ".equals(new String(type, "ISO-8859-1"))) {
                    byte[] data = new byte[(int) (size - head)];
                    in.readFully(data);
                    return data;
                }
                in.skipNBytes(size - head);
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "GpsPoint{" + time + "," + latitude + "," + longitude + ",type=" + coordType + ",alt=" + altitude
                + ",speed=" + speed + "}";
    }
}
