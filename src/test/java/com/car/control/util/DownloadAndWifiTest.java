/*
 * Drives DownloadManager, ScanTask and UpgradeManager2 under Robolectric, with CaptureStub.upload
 * giving the URL a download fetches. The download tests enqueue a DownloadTask, block in
 * Recorder.await until the listener reports an end, then check the callbacks, the final path and
 * the file on disk. The Wi-Fi tests hand ScanTask a configuration, fake the system's answer
 * through shadows and a network-state broadcast, and advance the main looper's clock to reach or
 * pass the join timeout. The last test ends an upgrade and follows the dialog's positive button to
 * the installer intent.
 */
package com.car.control.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.car.control.CarControlActivity;
import com.car.control.Host;
import com.car.stub.CaptureStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadAndWifiTest {
    /**
     * JUnit makes a new instance per test, so each test reads the application Robolectric built
     * for it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // one ScanTask a process: drop the last test's, made with its application
        ReflectionHelpers.setStaticField(ScanTask.class, "instance", null);
    }

    /** Records what a download reports. */
    static class Recorder implements DownloadManager.DownloadListener {
        final List<String> events = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();
        /**
         * Boxed so that null means no end has come yet; volatile so that await sees the write even
         * when onEnd runs on another thread.
         */
        volatile Boolean result;

        public void onStart(DownloadTask task) {
            events.add("start");
        }

        public void onProgress(DownloadTask task, int p) {
            progress.add(p);
        }

        public void onEnd(DownloadTask task, boolean succeed) {
            events.add("end");
            result = succeed;
        }

        /**
         * Polls up to 200 times at 50 ms, about 10 seconds; if no end came, unboxing the null
         * result throws and fails the test.
         */
        boolean await() throws InterruptedException {
            for (int i = 0; i < 200 && result == null; i++) {
                Thread.sleep(50);
            }
            return result;
        }
    }

    @Test
    public void queuedDownloadReportsProgressAndKeepsVideoAsMp4() throws Exception {
        CaptureStub.start();
        // Each byte is i cut to a byte (0..127, then -128..-1, repeating), so any shifted, dropped
        // or doubled block breaks the byte comparison.
        byte[] clip = new byte[100000];
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) i;
        }
        String url = CaptureStub.upload("dl-clip.ts", clip);
        File dir = new File(context.getCacheDir(), "dl");
        Recorder recorder = new Recorder();
        DownloadTask task = new DownloadTask("F2024_05_01_101010.tstmp", recorder, url, dir.getPath());
        DownloadManager.getInstance().enqueue(task);

        assertTrue(recorder.await());
        assertEquals(List.of("start", "end"), recorder.events);
        assertTrue(recorder.progress.size() > 1);
        assertEquals(100, (int) recorder.progress.get(recorder.progress.size() - 1));
        assertEquals(dir.getPath() + "/F2024_05_01_101010.mp4", task.getPath());
        assertArrayEquals(clip, Files.readAllBytes(new File(task.getPath()).toPath()));
        // No file under the name asked for is left beside the renamed one.
        assertFalse(new File(dir, "F2024_05_01_101010.tstmp").exists());
        assertEquals(task, DownloadManager.getInstance().findTask("F2024_05_01_101010.tstmp"));
    }

    @Test
    public void missingFileEndsInFailureWithNoFileLeft() throws Exception {
        CaptureStub.start();
        File dir = new File(context.getCacheDir(), "dl");
        Recorder recorder = new Recorder();
        DownloadTask task = new DownloadTask("B2024_05_01_101010.jpg", recorder,
                "http://dl.vendor.example/capture/none.jpg", dir.getPath());
        DownloadManager.getInstance().enqueue(task);

        // await returns false: the end came, and it was a failure.
        assertFalse(recorder.await());
        assertFalse(new File(task.getPath()).exists());
        // Neither the final file nor a partial file under the .tmp suffix is left behind.
        assertFalse(new File(task.getPath() + ".tmp").exists());
    }

    static class WifiResult implements ScanTask.WifiConnectCallback {
        /**
         * Appended to rather than set, so an extra or late callback shows as "connectedtimeout"
         * and fails the exact comparisons.
         */
        String state = "";

        public void onTimeout() {
            state += "timeout";
        }

        public void onConnected() {
            state += "connected";
        }
    }

    private WifiManager wifi() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void joinsDvrWifiReplacingItsOldProfile() {
        WifiConfiguration old = new WifiConfiguration();
        // WifiConfiguration keeps the SSID in double quotes; this profile has the same SSID as the
        // one joined below.
        old.SSID = "\"DVR-1234\"";
        wifi().addNetwork(old);
        WifiResult result = new WifiResult();

        ScanTask.getInstance(context).connect(ScanTask.buildConfiguration("DVR-1234", "12345678", 19), result);
        List<WifiConfiguration> configs = wifi().getConfiguredNetworks();
        // A single profile holding the new key means the old one was removed, not kept beside it.
        assertEquals(1, configs.size());
        assertEquals("\"12345678\"", configs.get(0).preSharedKey);

        // the system reports the phone joined the DVR's network
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                1, 0, true, NetworkInfo.State.CONNECTED);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("DVR-1234");
        // The action and extra keys are those of WifiManager.NETWORK_STATE_CHANGED_ACTION,
        // EXTRA_NETWORK_INFO and EXTRA_WIFI_INFO; the SSID set above carries no quotes.
        context.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE")
                .putExtra("networkInfo", info).putExtra("wifiInfo", wifiInfo));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connected", result.state);

        // Passing the 30 s limit leaves "connected" unchanged, so the timeout was dropped once the
        // join succeeded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("connected", result.state);
    }

    @Test
    public void joiningTimesOutAfter30Seconds() {
        WifiResult result = new WifiResult();
        ScanTask.getInstance(context).connect(ScanTask.buildConfiguration("DVR-9", "", 17), result);

        // 29 s is short of the limit; the next 2 s, 31 s in all, passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("", result.state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("timeout", result.state);
    }

    @Test
    public void aProfileTheSystemRefusesEndsTheJoin() {
        // Robolectric's WifiManager shadow now fails addNetwork.
        shadowOf(wifi()).setAddNetworkFailure();
        WifiResult result = new WifiResult();
        ScanTask.getInstance(context).connect(ScanTask.buildConfiguration("DVR-7", "12345678", 19), result);
        // The clock is not advanced, so the refusal must report the timeout at once, without the
        // 30 s wait.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("timeout", result.state);
    }

    @Test
    public void aDownloadedUpgradeOpensTheInstallerOnAContentLink() {
        Host.bindCloudService();
        CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        // Reports a successful end with no task to UpgradeManager2; the next idle turns this into
        // the dialog.
        UpgradeManager2.getInstance().onEnd(null, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the activities started during setup, so the next one read is the installer.
        shadowOf(activity).clearNextStartedActivities();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());   // a file:// link is refused since Android 7
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
