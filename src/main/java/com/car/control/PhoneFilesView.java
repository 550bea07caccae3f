/*
 * Lists the photos and videos in the app's snapshot, record, download and share folders, newest
 * first, in a grid. The folders are scanned on a background thread each time the view becomes
 * shown, and the grid is filled on the handler's thread. Selection mode runs on the adapter's
 * flags: a long press or the share item with nothing picked turns it on, and Back turns it off.
 * Back first hides any panel set as the current view, such as the share panel.
 */
package com.car.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.car.common.MediaLoader;
import com.car.common.media.MediaType;
import com.car.control.browser.BrowserItem;
import com.car.control.browser.FileGridView;
import com.car.control.browser.PhoneShareView;
import com.car.control.browser.PhotoActivity;
import com.car.control.browser.VideoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.carassist.carcloud.R;

/**
 * The photos and videos on the phone: the app's snapshots, recordings, shared videos and the DVR's downloads.
 * Tap opens a file; a long press or the share item starts selecting; the share item then offers the selection.
 */
public class PhoneFilesView extends FrameLayout implements MediaLoader.MediaLoadListener {
    /**
     * Created with the view, so on the thread that builds it, normally the UI thread; scan results
     * are posted through it.
     */
    private final Handler handler = new Handler();
    private FileGridAdapter adapter;
    private View emptyView;
    private PhoneShareView shareView;
    /**
     * Panel shown over the files; handleBack hides it first.
     */
    private View curView;

    public PhoneFilesView(Context context) {
        super(context);
        init();
    }

    public PhoneFilesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.phone_files_view, this);
        emptyView = findViewById(R.id.phone_files_empty);
        // Local files serve as their own thumbnails.
        adapter = new FileGridAdapter(item -> item.getPath());
        FileGridView grid = (FileGridView) findViewById(R.id.phone_files_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> openItem(adapter.items.get(position)));
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            // The pressed item starts out selected. Returning true uses up the press, so no click
            // follows.
            setSelectionMode(true);
            adapter.items.get(position).selected = true;
            adapter.notifyDataSetChanged();
            return true;
        });
    }

    public void loadFiles() {
        final String[] dirs = {AppConfig.SNAPSHOT_DIR, AppConfig.recordDir, AppConfig.DOWNLOAD_DIR, AppConfig.SHARE_VIDEO_DIR};
        // Each call starts its own thread; calls that overlap finish in any order, and the last to
        // post its list is the one shown.
        new Thread(() -> {
            final List<BrowserItem> found = new ArrayList<BrowserItem>();
            for (String dir : dirs) {
                // A null folder, or one listFiles cannot read, adds nothing instead of failing.
                File[] files = dir == null ? null : new File(dir).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    int type = MediaType.getFileType(file.getName());
                    // Only plain files, not subfolders, are listed, and only of a photo or video
                    // type; folders are not searched below the first level.
                    if (file.isFile() && type != MediaType.OTHER) {
                        BrowserItem item = new BrowserItem(file.getName(), false);
                        item.dirPath = dir + "/";
                        item.size = file.length();
                        item.lastModified = file.lastModified();
                        item.fileType = type;
                        found.add(item);
                    }
                }
            }
            // Newest first: a file changed at time 200 comes before one at 100.
            Collections.sort(found, (a, b) -> Long.compare(b.lastModified, a.lastModified));
            handler.post(() -> {
                adapter.items.clear();
                // The items are new objects, so a reload drops every selection even while
                // selection mode stays on.
                adapter.items.addAll(found);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(found.isEmpty() ? VISIBLE : GONE);
            });
        }).start();
    }

    private void openItem(BrowserItem item) {
        // In selection mode a tap toggles the item instead of opening it.
        if (adapter.selectionMode) {
            item.selected = !item.selected;
            adapter.notifyDataSetChanged();
            return;
        }
        Intent intent;
        if (item.fileType == MediaType.PHOTO) {
            intent = new Intent(getContext(), PhotoActivity.class);
            // The photo viewer gets the folder and the file name, so it can page through that
            // folder starting from this file.
            intent.putExtra("key_photo_path", new File(item.getPath()).getParent());
            intent.putExtra("key_photo_current", item.name);
        } else {
            intent = new Intent(getContext(), VideoActivity.class);
            intent.setDataAndType(Uri.fromFile(new File(item.getPath())), MediaType.get(MediaType.VIDEO));
        }
        getContext().startActivity(intent);
    }

    public void setSelectionMode(boolean selecting) {
        adapter.selectionMode = selecting;
        // Entering selection mode keeps the present flags; leaving clears them all.
        if (!selecting) {
            for (BrowserItem item : adapter.items) {
                item.selected = false;
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void setShareView(PhoneShareView view) {
        shareView = view;
        view.setPhoneFilesView(this);
    }

    /** the panel shown over the files, hidden by Back */
    public void setCurPhoneFilesView(View view) {
        curView = view;
    }

    public boolean handleBack() {
        // Back hides the panel first, then ends selection mode, and only then is left for the
        // host.
        if (curView != null) {
            curView.setVisibility(INVISIBLE);
            curView = null;
            return true;
        }
        if (adapter.selectionMode) {
            setSelectionMode(false);
            return true;
        }
        return false;
    }

    public boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.phone_files, menu);
        return true;
    }

    public boolean optionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.phone_file_share) {
            return false;
        }
        ArrayList<File> files = new ArrayList<File>();
        // -1 means no type yet. Photos only keep the photo type; a photo and a video together give
        // OTHER, so MediaType.get gets a mixed type.
        int type = -1;
        for (BrowserItem file : adapter.items) {
            if (file.selected) {
                files.add(new File(file.getPath()));
                type = type == -1 || type == file.fileType ? file.fileType : MediaType.OTHER;
            }
        }
        // Share with nothing picked only starts selecting; a second press shares the picks.
        if (files.isEmpty()) {
            setSelectionMode(true);
            return true;
        }
        if (shareView == null) { // in the album tab the panel goes over the files
            PhoneShareView panel = new PhoneShareView(getContext());
            ((ViewGroup) getParent()).addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            setShareView(panel);
            // Added hidden and shown below, once it has its share data.
            panel.setVisibility(INVISIBLE);
        }
        shareView.setShareData(MediaType.get(type), files);
        shareView.setVisibility(VISIBLE);
        setCurPhoneFilesView(shareView);
        return true;
    }

    @Override
    public void onThumbnailCacheDone(String path, String key, int type, Bitmap bitmap) {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // adapter is null until init has run. The files are scanned again on every show, which
        // keeps the grid current but clears selections.
        if (adapter != null && isShown()) {
            loadFiles();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MediaLoader.getInstance().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        MediaLoader.getInstance().removeListener(this);
        super.onDetachedFromWindow();
    }
}
