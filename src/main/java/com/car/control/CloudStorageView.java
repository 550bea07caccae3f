/*
 * Shows the recorded files of the cloud device named by CloudConfig in three tabs, one per device
 * folder, and opens a tapped file in the live player. refresh runs each time the view is shown: it
 * clears the cached lists and asks WebSocketUtil for the device's files. Each folder's list comes
 * back through cloudListener and is cached per folder, so switching tabs redraws from the cache
 * without asking again. Thumbnails are looked up as jpg files under a per-device cache folder, and
 * the grid is repainted on a timer and on MediaLoader callbacks until they show.
 */
package com.car.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.car.cloud.CloudCallback;
import com.car.cloud.NoOpDataListener;
import com.car.cloud.WebSocketUtil;
import com.car.common.MediaLoader;
import com.car.control.browser.BrowserItem;
import com.car.control.browser.FileGridView;
import com.car.control.browser.VideoActivity;
import com.car.control.cloud.CloudConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.carassist.carcloud.R;

/**
 * The current cloud device's recorded files (loop, locked, captures), fetched through the cloud relay, with the
 * thumbnails the device sends; a file opens in the live player, which the device streams it to.
 */
public class CloudStorageView extends LinearLayout implements MediaLoader.MediaLoadListener {
    /**
     * Device folders in the order of the tabs: loop recordings, locked files, captures. They are
     * also the keys of lists.
     */
    private static final String[] DIRS = {"/", "/lock", "/capture"};
    /**
     * How many one-second repaints follow each list that arrives.
     */
    private static final int THUMB_CHECKS = 5;

    private final Handler handler = new Handler();
    /**
     * Folder to its last received list; a folder with no entry has not answered yet, which is not
     * the same as an empty list.
     */
    private final Map<String, List<BrowserItem>> lists = new HashMap<String, List<BrowserItem>>();
    private FileGridAdapter adapter;
    private TextView emptyView;
    private String curDir = DIRS[0];
    /**
     * Serial of the device being shown; empty when no cloud device is set.
     */
    private String serial = "";
    private int thumbChecks;

    private final CloudCallback cloudListener = new NoOpDataListener() {
        @Override
        public void onDeviceList(String dir, List<BrowserItem> items) {
            // The list is copied, so later changes to the caller's list do not reach the cache.
            lists.put(dir, new ArrayList<BrowserItem>(items));
            showList();
            // the thumbnails arrive after the list
            thumbChecks = THUMB_CHECKS;
            // Clearing the pending run first restarts the count instead of running two repaint
            // chains side by side.
            handler.removeCallbacks(thumbCheck);
            handler.postDelayed(thumbCheck, 1000);
        }
    };

    /**
     * Repaints the grid once per second: with THUMB_CHECKS at 5, it runs at about 1, 2, 3, 4 and 5
     * s, and the count falls 4, 3, 2, 1, 0, stopping on 0.
     */
    private final Runnable thumbCheck = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
            if (--thumbChecks > 0) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public CloudStorageView(Context context) {
        super(context);
        init();
    }

    public CloudStorageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.cloud_storage_view, this);
        emptyView = (TextView) findViewById(R.id.cloud_storage_empty);
        // The thumbnail of "clip.mp4" is <cache>/remoteVideoThumb/<serial>/clip.jpg. The path uses
        // the serial current at draw time.
        adapter = new FileGridAdapter(item -> thumbDir() + "/" + baseName(item.name) + ".jpg");
        FileGridView grid = (FileGridView) findViewById(R.id.cloud_storage_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> openItem(adapter.items.get(position)));
        ((RadioGroup) findViewById(R.id.cloud_storage_type)).setOnCheckedChangeListener((group, checkedId) -> {
            // Any button other than lock or capture selects the loop folder.
            curDir = checkedId == R.id.cloud_storage_lock ? DIRS[1] : checkedId == R.id.cloud_storage_capture ? DIRS[2] : DIRS[0];
            showList();
        });
    }

    /**
     * Cuts at the last dot only, so "a.b.mp4" gives "a.b"; a name with no dot is returned
     * unchanged.
     */
    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private String thumbDir() {
        // getExternalCacheDir returns null when shared storage is not available, so the internal
        // cache is used instead.
        File cache = getContext().getExternalCacheDir() != null ? getContext().getExternalCacheDir() : getContext().getCacheDir();
        return cache.getPath() + "/remoteVideoThumb/" + serial;
    }

    /**
     * Clearing first keeps the last device's files off screen while the new lists load.
     */
    private void refresh() {
        serial = CloudConfig.getCloudName();
        lists.clear();
        showList();
        // With no serial nothing is requested, and the empty view explains why.
        if (serial.isEmpty()) {
            emptyView.setText(R.string.album_no_device);
        } else {
            emptyView.setText(R.string.album_loading);
            WebSocketUtil.getInstance().refreshRemoteVideos(serial);
        }
    }

    /**
     * The "no files" text replaces the loading or no-device text only once this folder's list has
     * arrived.
     */
    private void showList() {
        List<BrowserItem> items = lists.get(curDir);
        adapter.items.clear();
        if (items != null) {
            adapter.items.addAll(items);
            emptyView.setText(R.string.album_no_files);
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(adapter.items.isEmpty() ? VISIBLE : GONE);
    }

    /**
     * Asks the device to stream this file and then opens the player on the live stream of the same
     * serial. The player gets no file path.
     */
    private void openItem(BrowserItem item) {
        WebSocketUtil.getInstance().sendFilePreview(serial, 1, item.name, null);
        Intent intent = new Intent(getContext(), VideoActivity.class);
        intent.setDataAndType(Uri.parse("p2p://living"), "video/*");
        intent.putExtra("key_living", true);
        intent.putExtra("key_living_sn", serial);
        getContext().startActivity(intent);
    }

    @Override
    public void onThumbnailCacheDone(String path, String key, int type, Bitmap bitmap) {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // adapter is null until init has run; the check keeps refresh from running before then.
        // Each time the view becomes shown, the lists are fetched again.
        if (adapter != null && isShown()) {
            refresh();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listeners are registered only while attached; onDetachedFromWindow removes both.
        WebSocketUtil.getInstance().addListener(cloudListener);
        MediaLoader.getInstance().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        WebSocketUtil.getInstance().removeListener(cloudListener);
        MediaLoader.getInstance().removeListener(this);
        // Drops a pending repaint so the timer does not keep running after the view leaves the
        // window.
        handler.removeCallbacks(thumbCheck);
        super.onDetachedFromWindow();
    }
}
