/*
 * Routes ADAS frames to the attached SVDraw overlay and sends calibration settings to the device
 * as JSON over HttpClient. A frame goes to the view's Handler as message 1 (draw results) while
 * SVDraw.sShowResults is true, and as message 2 (draw the calibration lines) while it is false.
 * The calibration flag is kept here so that a view attached later gets the current value.
 */
package com.car.control.adas;

import android.content.Context;
import android.os.Message;
import android.view.View;

import com.car.control.util.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class AdasManager {

    private static AdasManager instance;

    private final Object lock = new Object();

    boolean calibrating = false;

    private SVDraw svDraw = null;

    private AdasManager(Context c) {
    }

    /**
     * Creates the instance only when none exists and a context is given; a null context returns
     * the existing instance, or null before the first creation.
     */
    public static AdasManager getInstance(Context c) {
        if (instance == null && c != null) {
            instance = new AdasManager(c);
        }
        return instance;
    }

    public void release() {
        instance = null;
    }

    /**
     * Throws ClassCastException unless the view is an SVDraw; the stored calibration flag is
     * pushed into the new view straight after.
     */
    public void setSVDrawView(View view) {
        synchronized (lock) {
            svDraw = (SVDraw) view;
        }
        this.setCalibration(calibrating);
        android.util.Log.i("ADAS", "SetSVDrawView mSVDraw = " + svDraw);
    }

    /**
     * Drops the frame when no view is attached or its handler is missing; the lock keeps the view
     * from being swapped between these checks and the send.
     */
    public void sendResults(AdasData data) {
        synchronized (lock) {
            if (svDraw == null) {
                return;
            }

            if (svDraw.getHandlerNoWait() == null) {
                android.util.Log.d("ADAS", "SVDraw's handler is null, do nothing");
                return;
            }
            if (svDraw != null) {
                if (!SVDraw.sShowResults) {
                    Message msg = svDraw.getHandler().obtainMessage();
                    msg.what = 2;
                    msg.obj = data;
                    svDraw.getHandler().sendMessage(msg);
                } else {
                    Message msg = svDraw.getHandler().obtainMessage();
                    msg.what = 1;
                    msg.obj = data;
                    svDraw.getHandler().sendMessage(msg);
                }
            }
        }
    }

    public void setCalibration(boolean canDraw) {
        this.calibrating = canDraw;
        if (svDraw != null) {
            svDraw.setAdasCalibration(canDraw);
        }
    }

    public void sendCalibration(boolean enable) {
        try {
            JSONObject sendObj = new JSONObject();
            sendObj.put("f", "set");
            JSONObject adasJson = new JSONObject();
            adasJson.put("adas_calibration", enable);
            sendObj.put("adas", adasJson);
            HttpClient.getInstance().send(sendObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offsets are truncated toward zero, so 12.7 is sent as 12 and -3.6 as -3.
     */
    public void sendConfig(float offsetX, float offsetY) {
        try {
            JSONObject sendObj = new JSONObject();
            sendObj.put("f", "set");
            JSONObject adasJson = new JSONObject();
            adasJson.put("adas_config_x", (int) offsetX);
            adasJson.put("adas_config_y", (int) offsetY);
            sendObj.put("adas", adasJson);
            HttpClient.getInstance().send(sendObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
