/*
 * Drives the album tab and PhoneFileActivity under Robolectric against files written into the
 * app's own folders before each test. setUp signs in a fixed account, binds the cloud service, and
 * writes three files: a large JPEG into the snapshot folder, a 1000-byte video into the download
 * folder and an empty text file into the record folder. openPhoneFiles clicks through to the grid
 * and waits for exactly two entries. The tests then tap, long-press and use the context menu on
 * those entries to check the viewer and the two share paths.
 */
package com.car.control.browser;

import static com.car.control.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.car.control.AppConfig;
import com.car.control.CarControlActivity;
import com.car.control.Host;
import com.car.control.cloud.CloudConfig;
import com.car.control.share.SendPhotoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import cn.carassist.carcloud.R;

/** The album tab's phone files and PhoneFileActivity: list, open, zoom and share the files the app keeps. */
@RunWith(RobolectricTestRunner.class)
public class PhoneFilesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File photo, video;

    @Before
    public void setUp() throws Exception {
        // The preferences are committed synchronously before load() reads them into the account
        // singleton; in the other order the account would load without this identity.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("unionid", "u-7")
                .putString("nickname", "Me").putInt("authorid", 7).commit();
        CloudConfig.getAccount().load();
        Host.bindCloudService();   // the host binds the cloud tab's service
        photo = jpeg(new File(AppConfig.SNAPSHOT_DIR, "P20240101.jpg"));
        // Dates the photo one minute back so the video, written just after, is the newer file; the
        // newest-first test expects the video at position 0 because of this.
        photo.setLastModified(System.currentTimeMillis() - 60000);
        video = new File(AppConfig.DOWNLOAD_DIR, "F20240102.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The content is 1000 zero bytes; only the name and extension are checked.
            out.write(new byte[1000]);
        }
        // A non-media file; since openPhoneFiles waits for exactly two entries, listing this file
        // as a third entry would make that wait fail.
        new FileOutputStream(new File(AppConfig.recordDir, "notes.txt")).close();
    }

    /**
     * Writes a 1600x1200 all-black JPEG through ImageIO, so the viewer has a real image to decode
     * and a drawable to show.
     */
    static File jpeg(File file) throws Exception {
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * Builds each row from the adapter with getView instead of reading the grid's children, so the
     * names come out in adapter order whether or not the grid was laid out.
     */
    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) item.findViewById(R.id.file_item_name)).getText().toString());
        }
        return names;
    }

    /**
     * The one-element array hands the grid back to the caller alongside the activity; the count is
     * awaited rather than read at once, so the listing can be filled after the clicks return.
     */
    private CarControlActivity openPhoneFiles(GridView[] grid) throws Exception {
        CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        activity.findViewById(R.id.tab_album).performClick();
        activity.findViewById(R.id.album_native).performClick();
        grid[0] = (GridView) activity.findViewById(R.id.phone_files_grid);
        waitFor(() -> grid[0].getAdapter().getCount() == 2);
        return activity;
    }

    /**
     * Calls the long-click listener directly with a null view and the position as the id; this
     * selects the item that the context menu's share entry then acts on.
     */
    private static void longPress(GridView grid, int position) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
    }

    @Test
    public void albumTabListsThePhotosAndVideosNewestFirst() throws Exception {
        GridView[] grid = new GridView[1];
        openPhoneFiles(grid);
        assertEquals(List.of("F20240102.mp4", "P20240101.jpg"), names(grid[0]));
    }

    @Test
    public void tappedPhotoOpensInTheViewerWhichZoomsOnDoubleTap() throws Exception {
        GridView[] grid = new GridView[1];
        CarControlActivity activity = openPhoneFiles(grid);
        // Position 1 is the photo, because the list is newest first.
        grid[0].performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());

        PhotoActivity viewer = Robolectric.buildActivity(PhotoActivity.class, intent).setup().visible().get();
        ImageViewTouchBase view = (ImageViewTouchBase) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> view.getDrawable() != null);

        // Sends two taps 60 ms apart at the view's centre, all sharing down time t; the view
        // should read this as a double tap and zoom past 1.9 times.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 60, actions[i], x, y, 0));
        }
        waitFor(() -> view.getScale() > 1.9f);
    }

    @Test
    public void selectedPhotoSharedToCarLifeOpensThePhotoPost() throws Exception {
        GridView[] grid = new GridView[1];
        CarControlActivity activity = openPhoneFiles(grid);
        longPress(grid[0], 1);
        shadowOf(activity).clickMenuItem(R.id.phone_file_share);
        View panel = activity.findViewById(R.id.phoneshare_send_carlife);
        assertTrue(panel.isShown());
        panel.performClick();

        // This intent is read from the application's shadow, not the activity's.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SendPhotoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The in-app share carries a plain file URI; the other-apps path tested below must use a
        // content URI instead.
        assertEquals(Uri.fromFile(photo), intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void phoneFileActivitySharesToOtherAppsWithAContentUri() throws Exception {
        Activity activity = Robolectric.buildActivity(PhoneFileActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.phone_files_grid);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        longPress(grid, 0);
        shadowOf(activity).clickMenuItem(R.id.phone_file_share);
        activity.findViewById(R.id.phoneshare_send_other).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The authority must match the FileProvider the app declares, or the URI could not be
        // resolved.
        assertEquals("cn.carassist.carcloud.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/F20240102.mp4"));
        // Without the read grant the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The share panel closes once a target is picked.
        assertFalse(activity.findViewById(R.id.phoneshare_send_other).isShown());
    }
}
