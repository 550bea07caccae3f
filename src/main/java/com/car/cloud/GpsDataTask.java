package com.car.cloud;

/**
 * Fetches one day's GPS track for a device (from the track cache when its size still matches the server's).
 */
public class GpsDataTask implements Runnable {
    private final WebSocketUtil util;
    private final String sn;
    private final String day;
    private final WebSocketUtil.ReplyHandler callback;

    public GpsDataTask(WebSocketUtil util, String sn, String day, WebSocketUtil.ReplyHandler callback) {
        this.util = util;
        this.sn = sn;
        this.day = day;
        this.callback = callback;
    }

    @Override
    public void run() {
        util.fetchGpsDataRemote(sn, day, callback);
    }
}
