package com.car.common.util;

import java.util.Calendar;

/** Local midnights in epoch seconds, for "today"/"yesterday" labels of times kept in seconds. */
public class DateUtil {

    public static long getTodayStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    public static long getYesterdayStart() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getTodayStart() * 1000);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTimeInMillis() / 1000;
    }
}
