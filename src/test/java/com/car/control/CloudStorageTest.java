/*
 * Checks the album tab's recorder file grid for the current cloud device. setUp lays out one
 * online device bonded to the account and three folders of files on DvrFilesStub, then saves the
 * account and binds the service. The test builds the main screen and waits for login and for the
 * device to become current. It then reads the grid's adapter while switching folders and tapping
 * an item.
 */
package com.car.control;

import static com.car.control.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.car.cloud.WebSocketUtil;
import com.car.control.browser.VideoActivity;
import com.car.control.cloud.CloudConfig;
import com.car.stub.CloudServerStub;
import com.car.stub.DvrFilesStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.carassist.carcloud.R;

/** The album tab's recorder files: the current cloud device's lists and thumbnails through the cloud relay. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {
    private static final String UID = "FB:2001";
    private static final String SN = "SN20240077";

    @Before
    public void setUp() {
        DvrFilesStub.start();
        CloudServerStub.reset();
        CloudServerStub.device(SN, true);
        CloudServerStub.bond(UID, SN);
        // The loop folder holds two files; the test expects the first of them listed first.
        DvrFilesStub.files(SN, "loop", List.of("F20240101120100.mp4", "F20240101120000.mp4"));
        DvrFilesStub.files(SN, "lock", List.of("FPZ20240101120500.mp4"));
        // The capture folder holds a video and an image of the same name; the grid is expected to
        // show one item, the video.
        DvrFilesStub.files(SN, "capture", List.of("FCP20240101121000.mp4", "FCP20240101121000.jpg"));
        CloudConfig.Account account = CloudConfig.getAccount();
        account.unionId = UID;
        account.nickname = "Driver";
        account.save();
        Host.bindCloudService();   // the host binds the cloud tab's service
    }

    private static List<View> items(GridView grid) {
        List<View> items = new ArrayList<>();
        // Builds each item with no recycled view, so every call makes a fresh item view from the
        // adapter's current state.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) items.add(grid.getAdapter().getView(i, null, grid));
        return items;
    }

    private static String name(View item) {
        return ((TextView) item.findViewById(R.id.file_item_name)).getText().toString();
    }

    /**
     * An item counts as thumbnailed only when its image is a BitmapDrawable 32 pixels wide, the
     * width the test expects of a fetched thumbnail. A drawable of another kind or size fails.
     */
    private static boolean hasThumbnail(View item) {
        return ((ImageView) item.findViewById(R.id.file_item_thumb)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) item.findViewById(R.id.file_item_thumb)).getDrawable()).getBitmap().getWidth() == 32;
    }

    @Test
    public void currentDevicesFilesAreListedWithThumbnailsAndOpenInThePlayer() throws Exception {
        CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        // The grid lists the current device's files, so the tab is opened only after login and
        // after the cloud name equals SN.
        waitFor(() -> WebSocketUtil.getConnState() == 2 && SN.equals(CloudConfig.getCloudName()));
        activity.findViewById(R.id.tab_album).performClick();
        GridView grid = (GridView) activity.findViewById(R.id.cloud_storage_grid);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals("F20240101120100.mp4", name(items(grid).get(0)));
        // Thumbnails load after the list, so they are waited for separately.
        waitFor(() -> items(grid).stream().allMatch(CloudStorageTest::hasThumbnail));

        activity.findViewById(R.id.cloud_storage_capture).performClick();
        // Asserted straight after the click with no wait, so switching folders must fill the
        // adapter before the click returns.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("FCP20240101121000.mp4", name(items(grid).get(0)));
        activity.findViewById(R.id.cloud_storage_lock).performClick();
        assertEquals("FPZ20240101120500.mp4", name(items(grid).get(0)));

        // Tapping the lock folder's only item opens VideoActivity with the device serial as
        // key_living_sn.
        grid.performItemClick(null, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(SN, play.getStringExtra("key_living_sn"));
    }
}
