package com.media.tool;

import com.car.control.util.TrackParser;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the vendor MediaTool SDK's MediaUtils (not served by any registry): tells the DVR stream's
 * payloads apart. Video is MPEG-TS (sync byte 0x47) or H.264 (start code 00 00 00 01); a GPS packet is
 * "gps " and one 16-byte track record (the format {@link TrackParser} reads).
 */
public class MediaUtils {
    public static boolean isVideoData(byte[] buf) {
        return buf.length > 4 && (buf[0] == 0x47 || (buf[0] == 0 && buf[1] == 0 && buf[2] == 0 && buf[3] == 1));
    }

    public static boolean isGpsData(byte[] buf) {
        return buf.length >= 20 && buf[0] == 'g' && buf[1] == 'p' && buf[2] == 's' && buf[3] == ' ';
    }

    public static GpsPoint parseGpsPoint(byte[] buf) {
        List<GpsPoint> points = TrackParser.parse(Arrays.copyOfRange(buf, 4, 20), false, false, false);
        return points == null ? null : points.get(0);
    }
}
