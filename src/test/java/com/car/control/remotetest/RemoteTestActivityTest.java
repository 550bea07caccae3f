/*
 * Drives RemoteTestActivity against the DVR that DvrStub serves on the LAN. setUp starts that DVR,
 * waits until CameraManager reports it online and only then builds the activity; tearDown stops it
 * again. Answers arrive asynchronously, so tests wait on the activity's text views, on
 * DvrStub.received (the messages the DVR got) or on DvrStub.state (the settings it applied).
 */
package com.car.control.remotetest;

import static com.car.control.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.car.control.dvr.CameraManager;
import com.car.stub.DvrStub;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;

import cn.carassist.carcloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

/** The remote self test of the DVR connected on the LAN (the stand-in DVR). */
@RunWith(RobolectricTestRunner.class)
public class RemoteTestActivityTest {
    private RemoteTestActivity activity;

    @Before
    public void setUp() {
        DvrStub.start();
        // Waiting first means the activity is created while the camera is already online.
        waitFor(CameraManager::isOnline);
        activity = Robolectric.buildActivity(RemoteTestActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        DvrStub.stop();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDvrsCpuAndSensorValues() {
        // Expects the reported core count to equal this JVM's available processor count.
        waitFor(() -> text(R.id.cpu_info).contains("core=" + Runtime.getRuntime().availableProcessors()));
        waitFor(() -> text(R.id.record_time).startsWith(activity.getString(R.string.record_front)));
        assertTrue(text(R.id.acc).equals("ACC ON"));
        waitFor(() -> text(R.id.gsensor).equals("X=0.0\nY=0.0\nZ=9.8"));   // the G-sensor test runs while the screen is open
        // The G-sensor test request must reach the DVR as exactly this JSON.
        assertTrue(DvrStub.received.contains("{\"action\":\"self_test\",\"item\":\"gsensor\"}"));
    }

    @Test
    public void chartsTheSatellitesOfTheDvrsNmea() throws Exception {
        // Waits until the cpuinfo request has been seen, so the activity is talking to the DVR
        // before NMEA is sent.
        waitFor(() -> DvrStub.received.stream().anyMatch(m -> m.contains("cpuinfo")));
        // GSV lists GPS PRNs 01, 02 and 05 in view with SNRs 41, 35 and 22, and BeiDou 01 and 07
        // with 38 and 30. GSA puts GPS 01 and 02 and BeiDou 01 in the fix.
        DvrStub.sendNmea("$GPGSV,1,1,03,01,40,083,41,02,17,308,35,05,07,344,22*4B\n"
                + "$BDGSV,1,1,02,01,45,120,38,07,30,200,30*6A\n"
                + "$GPGSA,A,3,01,02,,,,,,,,,,,2.5,1.3,2.1*39\n"
                + "$BDGSA,A,3,01,,,,,,,,,,,,2.5,1.3,2.1*22\n");
        SatelSignalChartView chart = (SatelSignalChartView) activity.findViewById(R.id.signal_view);
        List<SatelliteSignal> shown = new ArrayList<>();
        // The chart's manager may still be null before the first data arrives. The list is copied
        // again on each poll until it holds all five satellites (3 GPS plus 2 BeiDou).
        waitFor(() -> {
            if (chart.getSatelliteInfoManager() == null) return false;
            shown.clear();
            shown.addAll(chart.getSatelliteInfoManager().getSatelliteList());
            return shown.size() == 5;
        });
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 300, Bitmap.Config.ARGB_8888));
        // Laid out first so the chart has a size when it is drawn onto the 800 by 300 canvas.
        chart.layout(0, 0, 800, 300);
        chart.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        int green = activity.getColor(R.color.bar_green);
        int red = activity.getColor(R.color.bar_red);
        int[] bars = new int[3];
        // bars[0] counts green rectangles, bars[1] red ones, and bars[2] those of either colour
        // drawn with a stroke style.
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            int color = drawn.getDrawnRect(i).paint.getColor();
            if (color == green) bars[0]++;
            if (color == red) bars[1]++;
            if ((color == green || color == red) && drawn.getDrawnRect(i).paint.getStyle() == Paint.Style.STROKE) bars[2]++;
        }
        assertEquals(3, bars[0]);   // GPS PRN 1, 2, 5
        assertEquals(2, bars[1]);   // BeiDou 201, 207
        assertEquals(2, bars[2]);   // GPS 5 and BeiDou 207 are in view but not in the fix: outlined
        // A delta of 0 requires exactly the same y, so labels on both sides sit on one baseline.
        assertEquals(textY(drawn, "1"), textY(drawn, "201"), 0);   // PRNs under the bars on both sides
        assertEquals(textY(drawn, "41"), textY(drawn, "38"), 0);   // SNRs over them
        int texts = drawn.getTextHistoryCount();
        assertEquals("3", drawn.getDrawnTextEvent(texts - 2).text);
        assertEquals("2", drawn.getDrawnTextEvent(texts - 1).text);
        assertEquals(Color.GREEN, drawn.getDrawnTextEvent(texts - 1).paint.getColor());   // there is a fix
    }

    /**
     * Returns the y of the first drawn text equal to the argument, or throws AssertionError if
     * none was drawn.
     */
    private static float textY(ShadowCanvas drawn, String text) {
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            if (drawn.getDrawnTextEvent(i).text.equals(text)) return drawn.getDrawnTextEvent(i).y;
        }
        throw new AssertionError("not drawn: " + text);
    }

    @Test
    public void anLedCommandReachesTheDvr() {
        waitFor(() -> DvrStub.received.stream().anyMatch(m -> m.contains("cpuinfo")));
        activity.findViewById(R.id.btnLedRed).performClick();
        // The click must make the DVR switch led.red on.
        waitFor(() -> Boolean.TRUE.equals(DvrStub.state.get("led.red")));
    }

    @Test
    public void editsTheDvrsJt808Config() {
        waitFor(() -> DvrStub.received.stream().anyMatch(m -> m.contains("cpuinfo")));
        activity.findViewById(R.id.jt808).performClick();
        // The config screen is started asynchronously, so the test waits until an activity start
        // is queued.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Jt808ConfigActivity config = Robolectric.buildActivity(Jt808ConfigActivity.class, intent).setup().get();
        LinearLayout items = config.findViewById(R.id.jt808_items);
        // The items alternate a label TextView with its EditText, so the loop steps by 2 and edits
        // the field after the "port" label.
        for (int i = 0; i < items.getChildCount(); i += 2) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals("port")) {
                // Checks the DVR's current port arrived before it is replaced.
                assertEquals("7611", ((EditText) items.getChildAt(i + 1)).getText().toString());
                ((EditText) items.getChildAt(i + 1)).setText("7612");
            }
        }
        config.findViewById(R.id.jt808_save).performClick();
        // The stored port may be any Number, so it is compared through longValue.
        waitFor(() -> Long.valueOf(7612).equals(((Number) DvrStub.state.get("jt808.port")).longValue()));
        // Saving is expected to finish the config screen.
        assertTrue(config.isFinishing());
    }

    @Test
    public void showsTheImeiAsABarCodeAndCopiesIt() throws Exception {
        waitFor(() -> text(R.id.tvIMEI).equals("IMEI: " + DvrStub.IMEI));
        activity.findViewById(R.id.sim_lock).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        Bitmap code = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.imei_image)).getDrawable()).getBitmap();
        // Reads the barcode bitmap's ARGB pixels into a ZXing luminance source. Decoding with
        // Code128Reader also requires the code to be Code 128, not just to carry the IMEI.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        assertEquals(DvrStub.IMEI, new Code128Reader().decode(image).getText());

        activity.findViewById(R.id.btnCopyIMEI).performClick();
        // The copy button must put the IMEI on the clipboard as its first item.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(DvrStub.IMEI, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
