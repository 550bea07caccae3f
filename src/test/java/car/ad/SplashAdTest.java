/*
 * Robolectric tests of the splash ad flow against AdServerStub. Ads are fetched with the signed-in
 * user's ids, filtered by expiry and play count, and stored in t_ad of car_ad.db.
 * CarControlActivity shows them in a SplashADView, and each play is reported with a click flag. A
 * report the server rejects is expected to wait in t_report and be resent, and a DVR the cloud
 * marks ad-free clears ads without a fetch. setUp resets the stub and signs a user in before each
 * test.
 */
package car.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.car.cloud.DeviceInfo;
import com.car.control.CarControlActivity;
import com.car.control.Host;
import com.car.control.ad.SplashADView;
import com.car.control.cloud.CloudConfig;
import com.car.stub.AdServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * In seconds, like the expiry times passed to addAd; now + 86400 is one day ahead.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() {
        AdServerStub.start();
        AdServerStub.reset();
        // a signed-in user (author id 42 from the cloud) who picked the Baidu map
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("unionid", "u-42")
                .putString("nickname", "Driver").putInt("authorid", 42).putInt("maptype", 1).commit();
        // Loads the account again so it sees the preferences just committed.
        CloudConfig.getAccount().load();
    }

    /**
     * AdManager's results arrive by posts to the main looper, so each round idles it; after 30 s
     * the final assertion fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Keeps the order AdManager returns, so comparing with List.of also checks order.
     */
    private List<Long> playableIds() {
        List<Long> ids = new ArrayList<>();
        for (AdItem item : AdManager.getInstance().getPlayableAds()) {
            ids.add(item.adId);
        }
        return ids;
    }

    /**
     * Opens the database file directly, so the count reflects what AdManager has persisted.
     */
    private int rows(String table) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("car_ad.db").getPath(), null, 0);
        try (Cursor c = db.rawQuery("SELECT * FROM " + table, null)) {
            return c.getCount();
        } finally {
            db.close();
        }
    }

    /**
     * Depth-first search of the view tree; null means no splash is attached, which the tests use
     * to see that a skip removed it.
     */
    private SplashADView findSplash(View v) {
        if (v instanceof SplashADView) {
            return (SplashADView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SplashADView s = findSplash(((ViewGroup) v).getChildAt(i));
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }

    @Test
    public void adIsFetchedStoredShownWithCountdownAndReported() throws Exception {
        // Ad 7 carries "duration=3,skip=1"; ad 8 has a file name without an extension, and the
        // wait below expects only ad 7 to become playable.
        AdServerStub.addAd(7, "ad7.jpg", new byte[]{1, 2, 3}, "http://shop.example/a", now + 86400, "duration=3,skip=1", 0);
        AdServerStub.addAd(8, "noSuffix", new byte[]{4}, "http://shop.example/b", now + 86400, "", 0);

        ShadowBuild.setModel("Pixel 7");
        AdManager.getInstance().refresh();   // as the cloud login does when the author id arrives
        waitFor(() -> playableIds().equals(List.of(7L)));
        // The first recorded fetch must carry the author id as clientid, the unionid as token and
        // the device model.
        Map<String, String> request = AdServerStub.requests.get(0);
        assertEquals("42", request.get("clientid"));
        assertEquals("u-42", request.get("token"));
        assertEquals("Pixel 7", request.get("model"));
        // A single row: the ad left out of the playable list isn't stored either.
        assertEquals(1, rows("t_ad"));

        Host.bindCloudService();   // the host binds the cloud tab's service
        CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        SplashADView splash = findSplash(activity.getWindow().getDecorView());
        assertNotNull(splash);
        View countdown = splash.findViewById(cn.carassist.carcloud.R.id.ad_count_time);
        assertEquals(View.VISIBLE, countdown.getVisibility());

        // A skip is reported with clicked "0" and must remove the splash.
        countdown.performClick();            // skip, allowed by "skip=1"
        waitFor(() -> AdServerStub.reports.size() == 1);
        assertNull(findSplash(activity.getWindow().getDecorView()));
        assertEquals("7", AdServerStub.reports.get(0).get("adid"));
        assertEquals("0", AdServerStub.reports.get(0).get("clicked"));
        assertEquals("Pixel 7", AdServerStub.reports.get(0).get("model"));
    }

    @Test
    public void tapOnAdWithoutLinkKeepsTheAdShown() throws Exception {
        // The empty link is the point of this test.
        AdServerStub.addAd(6, "ad6.jpg", new byte[]{6}, "", now + 86400, "", 0);
        AdManager.getInstance().refresh();
        waitFor(() -> playableIds().equals(List.of(6L)));
        // Makes starting an activity that no app handles fail, as on a phone; the tap must still
        // be reported with clicked "1" and leave the splash shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // as a phone: no app opens an empty link

        Host.bindCloudService();
        CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        findSplash(activity.getWindow().getDecorView()).performClick();
        waitFor(() -> AdServerStub.reports.size() == 1);
        assertEquals("1", AdServerStub.reports.get(0).get("clicked"));
        assertNotNull(findSplash(activity.getWindow().getDecorView()));
    }

    @Test
    public void expiredAndPlayedOutAdsAreDropped() throws Exception {
        // Ad 1 expired a minute ago; ad 2 is the only one whose last argument is 1.
        AdServerStub.addAd(1, "old.jpg", new byte[]{1}, "http://shop.example/1", now - 60, "", 0);
        AdServerStub.addAd(2, "once.jpg", new byte[]{2}, "http://shop.example/2", now + 86400, "", 1);
        AdServerStub.addAd(3, "new.jpg", new byte[]{3}, "http://shop.example/3", now + 86400, "", 0);

        AdManager.getInstance().refresh();
        // The expired ad is excluded from both the playable list and t_ad.
        waitFor(() -> playableIds().equals(List.of(2L, 3L)));
        assertEquals(2, rows("t_ad"));

        // After one reported play, ad 2 must leave the playable list and its row must be deleted.
        AdManager.getInstance().reportPlay(2, 0);
        waitFor(() -> AdServerStub.reports.size() == 1);
        assertEquals(List.of(3L), playableIds());
        assertEquals(1, rows("t_ad"));
    }

    @Test
    public void failedReportIsQueuedAndResent() throws Exception {
        // With the stub down, the report fails and must be kept as one row in t_report.
        AdServerStub.setDown(true);
        AdManager.getInstance().reportPlay(5, 1);
        waitFor(() -> rows("t_report") == 1);

        AdServerStub.setDown(false);
        // Advances the main looper's clock by 30 minutes so the scheduled resend runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        waitFor(() -> AdServerStub.reports.size() == 1);
        assertEquals("5", AdServerStub.reports.get(0).get("adid"));
        assertEquals("1", AdServerStub.reports.get(0).get("clicked"));
        // A report that was delivered must be deleted from the queue.
        waitFor(() -> rows("t_report") == 0);
    }

    @Test
    public void adFreeDeviceGetsNoAds() throws Exception {
        AdServerStub.addAd(9, "ad9.jpg", new byte[]{9}, "http://shop.example/9", now + 86400, "", 0);
        AdManager.getInstance().refresh();
        waitFor(() -> playableIds().equals(List.of(9L)));
        int requests = AdServerStub.requests.size();

        DeviceInfo device = new DeviceInfo();
        device.serialNumber = "SN-ADFREE";
        device.flag = 4;                     // the cloud marks this DVR ad-free
        ArrayList<DeviceInfo> devices = new ArrayList<>();
        devices.add(device);
        CloudConfig.getCloud().setDevices(devices);

        AdManager.getInstance().refresh();
        waitFor(() -> playableIds().isEmpty());
        // An unchanged request count shows that no fetch was made for the ad-free device, while
        // its stored ads were cleared.
        assertEquals(requests, AdServerStub.requests.size());
        assertEquals(0, rows("t_ad"));
    }
}
