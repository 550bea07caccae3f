package com.car.control.util;

import java.util.Locale;

public class TimeUtil {
    /** seconds as mm:ss, or HH:mm:ss from one hour on */
    public static String formatDuration(int seconds) {
        if (seconds >= 3600) {
            // For example 3725 gives "01:02:05" and 125 gives "02:05".
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
