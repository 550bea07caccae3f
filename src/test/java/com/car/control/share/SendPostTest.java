/*
 * Covers posts to car life started by sharing files. setUp starts and clears the upload and forum
 * servers, stores a signed-in account in preferences and reloads it, and makes a DCIM folder on
 * external storage for the test files. Tests write JPEGs with ImageIO or filler files, open the
 * screen through ShareIntents.sendInApp, and then find the resulting post in ForumStub. Its
 * attachments are compared with the bytes UploadStub received.
 */
package com.car.control.share;

import static com.car.control.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.car.common.media.MediaType;
import com.car.control.cloud.CloudConfig;
import com.car.stub.ForumStub;
import com.car.stub.UploadStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import cn.carassist.carcloud.R;

/** Posts to car life as the app starts them: photos and a video shared in, the upload, the post in the feed; the music list. */
@RunWith(RobolectricTestRunner.class)
public class SendPostTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The DCIM folder on external storage where the photos and video are written.
     */
    private File dir;

    @Before
    public void setUp() {
        UploadStub.start();
        UploadStub.reset();
        ForumStub.reset();
        // Committed synchronously so the account load that follows reads these values.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("unionid", "u-7")
                .putString("nickname", "Me").putInt("authorid", 7).commit();
        CloudConfig.getAccount().load();
        dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
    }

    /**
     * Writes a black JPEG that is width by 40 pixels, so a post's reported width can be checked
     * (80 for B.jpg).
     */
    private File photo(String name, int width) throws Exception {
        File file = new File(dir, name);
        ImageIO.write(new BufferedImage(width, 40, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * Fills the file with size bytes of value 7, creating parent folders first; this gives files
     * of a known size.
     */
    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) 7);
        Files.write(file.toPath(), data);
        return file;
    }

    /** The screen the share panel's car life button opens for these files. */
    private <T extends Activity> T shareToCarLife(Class<T> screen, int type, File... files) {
        ShareIntents.sendInApp(context, ShareIntents.toFileList(files), MediaType.get(type));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static JSONObject feedPost(String subject) throws Exception {
        // Scans forum post ids 1 to 999 and returns the first post with that subject; throws
        // AssertionError if none matches.
        for (int id = 1; id < 1000; id++) {
            JSONObject post = ForumStub.post(id);
            if (post != null && post.getString("subject").equals(subject)) return post;
        }
        throw new AssertionError("no post " + subject);
    }

    /**
     * Uploaded files are keyed by the last path segment of their URL; the result is null if
     * nothing was stored under it.
     */
    private static byte[] uploaded(String url) {
        return UploadStub.files().get(url.substring(url.lastIndexOf('/') + 1));
    }

    @Test
    public void twoPhotosArePostedWithThePlaceOfTheirGps() throws Exception {
        File first = photo("A.jpg", 60);
        File second = photo("B.jpg", 80);
        ExifInterface exif = new ExifInterface(first.getPath());
        // 31/1,5/1,2400/100 is 31°5'24", which is 31 + 5/60 + 24/3600 ≈ 31.09, shown as 31.1. The
        // longitude 121°28'1.2" comes to about 121.467, shown as 121.5.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "31/1,5/1,2400/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,28/1,1200/1000");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();

        SendPhotoActivity activity = shareToCarLife(SendPhotoActivity.class, MediaType.PHOTO, first, second);
        TextView place = (TextView) activity.findViewById(R.id.send_photo_poi_current);
        // The place is looked up asynchronously from the first photo's EXIF.
        waitFor(() -> place.getText().toString().equals("31.1,121.5"));
        ((EditText) activity.findViewById(R.id.send_photo_edittext)).setText("Two photos");
        activity.findViewById(R.id.send_photo_send).performClick();
        // The screen finishing marks the send as done.
        waitFor(activity::isFinishing);

        JSONObject post = feedPost("Two photos");
        assertEquals("31.1,121.5", post.getString("location"));
        JSONArray atts = post.getJSONArray("atts");
        assertEquals(2, atts.length());
        // Attachments keep the order in which the files were shared.
        assertArrayEquals(Files.readAllBytes(first.toPath()), uploaded(atts.getJSONObject(0).getString("url")));
        assertArrayEquals(Files.readAllBytes(second.toPath()), uploaded(atts.getJSONObject(1).getString("url")));
        // The second attachment reports B.jpg's width of 80.
        assertEquals(80, atts.getJSONObject(1).getInt("width"));
        // A successful post sets key_car_file_post in preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_car_file_post", false));
    }

    @Test
    public void photoPostNeedsATextAndKeepsAtLeastOnePhoto() throws Exception {
        SendPhotoActivity activity = shareToCarLife(SendPhotoActivity.class, MediaType.PHOTO, photo("C.jpg", 60));
        // Sending with no text only shows a toast.
        activity.findViewById(R.id.send_photo_send).performClick();
        assertEquals(context.getString(R.string.msg_input_say_something), ShadowToast.getTextOfLatestToast());

        GridView grid = (GridView) activity.findViewById(R.id.send_photo_gridview);
        // Selects the only photo and tries to delete it; the limit toast appears and the grid
        // keeps its one photo.
        grid.performItemClick(null, 0, 0);
        shadowOf(activity).clickMenuItem(R.id.send_photo_delete);
        assertEquals(context.getString(R.string.msg_input_photo_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid.getAdapter().getCount());
        // Waits 200 ms and drains the looper, so an upload started by either click would have
        // arrived before the check.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UploadStub.files().isEmpty());
    }

    @Test
    public void photoSharedByTheGalleryIsShown() throws Exception {
        ContentValues row = new ContentValues();   // the gallery's media store row for its photo
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "Shared.jpg");
        row.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
        // Inserts a MediaStore image row and writes a JPEG through the content resolver, the way
        // the gallery exposes its photo.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }

        // An ACTION_SEND intent with EXTRA_STREAM, built directly rather than through
        // ShareIntents.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
        SendPhotoActivity activity = Robolectric.buildActivity(SendPhotoActivity.class, intent).setup().get();
        assertEquals(1, ((GridView) activity.findViewById(R.id.send_photo_gridview)).getAdapter().getCount());
    }

    @Test
    public void editedVideoIsPostedWithItsRangeMusicAndCover() throws Exception {
        // A 200000-byte file of filler bytes; only its bytes are compared after upload.
        File video = write(new File(dir, "V1.mp4"), 200000);
        File music = write(new File(dir, "song.mp3"), 1000);
        // Registers a frame at time 0 for this path, so the metadata retriever can give a cover
        // bitmap.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888));

        EditVideoActivity editor = shareToCarLife(EditVideoActivity.class, MediaType.VIDEO, video);
        editor.findViewById(R.id.edit_video_music).performClick();
        // The music button starts MusicScanerActivity for a result, and the test answers with the
        // song as a file URI.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MusicScanerActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(music)));
        editor.findViewById(R.id.edit_video_next).performClick();
        // Next hands the send screen the video, the range 0 to 30000, keep_audio and the chosen
        // music path.
        Intent send = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(video), send.getData());
        assertEquals(0, send.getLongExtra("start_time", -1));
        assertEquals(30000, send.getLongExtra("end_time", -1));
        assertTrue(send.getBooleanExtra("keep_audio", false));
        assertEquals(music.getAbsolutePath(), send.getStringExtra("mix_audio"));

        SendVideoActivity activity = Robolectric.buildActivity(SendVideoActivity.class, send).setup().get();
        ImageView cover = (ImageView) activity.findViewById(R.id.send_video_cover_image);
        // The cover loads asynchronously.
        waitFor(() -> cover.getDrawable() != null);
        ((EditText) activity.findViewById(R.id.send_video_edittext)).setText("Clip");
        activity.findViewById(R.id.send_video_send).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        JSONObject post = feedPost("Clip");
        JSONArray atts = post.getJSONArray("atts");
        assertEquals(1, atts.length());
        // The single attachment has type 1.
        assertEquals(1, atts.getJSONObject(0).getInt("type"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), uploaded(atts.getJSONObject(0).getString("url")));
        byte[] coverFile = uploaded(post.getString("thumburl"));
        assertNotNull(coverFile);
        // Exactly two uploads, the video and its cover.
        assertEquals(2, UploadStub.files().size());
    }

    @Test
    public void musicListShowsTheLargeAudioFilesOnTheStorage() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Only the 600 KiB mp3 should be listed: the 10 KiB mp3 and the 600 KiB mp4 must both be
        // left out.
        File song = write(new File(root, "Music/Road song.mp3"), 600 * 1024);
        write(new File(root, "Music/jingle.mp3"), 10 * 1024);
        write(new File(root, "Movies/trip.mp4"), 600 * 1024);

        MusicScanerActivity activity = Robolectric.buildActivity(MusicScanerActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.music_scan_listview);
        waitFor(() -> list.getAdapter().getCount() == 1);
        TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.music_name);
        // The name is shown without its .mp3 extension.
        assertEquals("Road song", name.getText().toString());

        activity.findViewById(R.id.music_scan_ok).performClick();
        // Pressing OK with nothing selected shows a toast.
        assertEquals(context.getString(R.string.no_select_music), ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 0, 0);
        activity.findViewById(R.id.music_scan_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the selected song as a file URI.
        assertEquals(Uri.fromFile(song), shadowOf(activity).getResultIntent().getData());
    }
}
