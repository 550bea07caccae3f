/*
 * Adapter for a file grid whose items are filled and changed directly by the owning view. The
 * thumbnail file for each item comes from a function the owner supplies. Each cell shows that
 * thumbnail, the file name and a selection mark while the owner's selectionMode is on.
 */
package com.car.control;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.car.common.MediaLoader;
import com.car.control.browser.BrowserItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import cn.carassist.carcloud.R;

/**
 * The files of CloudStorageView and PhoneFilesView: thumbnail, name and, in selection mode, a check mark.
 */
class FileGridAdapter extends BaseAdapter {
    /**
     * Owners change this list and the selected flags in place, then call notifyDataSetChanged
     * themselves.
     */
    final List<BrowserItem> items = new ArrayList<BrowserItem>();
    boolean selectionMode;
    /**
     * Maps an item to the path of its thumbnail image; called once per cell bind.
     */
    private final Function<BrowserItem, String> thumbPath;

    /** @param thumbPath the image file that shows an item */
    FileGridAdapter(Function<BrowserItem, String> thumbPath) {
        this.thumbPath = thumbPath;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled cells are reused; every field is set again below, so nothing from an
            // earlier item is left showing.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_grid_item, parent, false);
        }
        BrowserItem item = items.get(position);
        String thumb = thumbPath.apply(item);
        // MediaLoader is asked only for files that exist. A null result, whether the file is
        // missing or the image is not cached yet, falls back to the default image; owners repaint
        // on onThumbnailCacheDone so the image appears once it is cached.
        Bitmap bitmap = new File(thumb).exists() ? MediaLoader.getInstance().getThumbnail(thumb, thumb, MediaLoader.TYPE_THUMBNAIL) : null;
        ImageView thumbView = (ImageView) convertView.findViewById(R.id.file_item_thumb);
        if (bitmap != null) {
            thumbView.setImageBitmap(bitmap);
        } else {
            thumbView.setImageResource(R.drawable.thumbnail_default);
        }
        ((TextView) convertView.findViewById(R.id.file_item_name)).setText(item.name);
        ImageView check = (ImageView) convertView.findViewById(R.id.file_item_check);
        check.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // The mark image is set even when hidden, so it is already right when selection mode is
        // turned on.
        check.setImageResource(item.selected ? R.drawable.select_all : R.drawable.unselect_all);
        return convertView;
    }
}
