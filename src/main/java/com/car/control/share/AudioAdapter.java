/*
 * Feeds a list of audio files into a list view, one row per file, showing each file name without
 * its extension and a marker on the row whose absolute path equals the selected path. When the
 * browser entry flag is on, row 0 is shown as a browse entry instead of a file row, so the item at
 * index 0 is still counted but its name and marker are hidden. Changing the selected path redraws
 * all rows.
 */
package com.car.control.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import java.util.List;

public class AudioAdapter  extends BaseAdapter {

    private List<AudioFile> audioFiles;
    private Context context;
    private LayoutInflater inflater;
    private String selectedPath;
    private boolean showBrowserEntry = false;

    public AudioAdapter(List<AudioFile> filesList, Context con) {

        audioFiles = filesList;
        context = con;
        selectedPath = "";

        inflater = LayoutInflater.from(con);
    }

    public void setSelectedPath(String path) {
        selectedPath = path;
        notifyDataSetChanged();
    }

    public int getCount() {
      return audioFiles.size();
    }

    public Object getItem(int position) {
      return audioFiles.get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        AudioFile audio = audioFiles.get(position);

      AudioViewHolder holder;
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.music_item, null);
     }
      // Rows are reused by the list view; the holder kept in the tag caches the child view lookups
      // so they run once per inflated row.
      holder = (AudioViewHolder) convertView.getTag();
     if (holder == null) {
       holder = new AudioViewHolder();
       holder.nameView = (TextView)convertView.findViewById(R.id.music_name);
       holder.selectView = convertView.findViewById(R.id.music_select);
       holder.browserView = convertView.findViewById(R.id.music_browser);
       holder.containerView = convertView.findViewById(R.id.music_container);
       convertView.setTag(holder);
     }
        // Both branches set the visibility of the browser and container views because a recycled
        // row may have last shown the other kind.
        if(showBrowserEntry&&position==0){
            holder.browserView.setVisibility(View.VISIBLE);
            holder.containerView.setVisibility(View.GONE);

        }else {
            holder.browserView.setVisibility(View.GONE);
            holder.containerView.setVisibility(View.VISIBLE);

            String name = audio.getName();
            // Cuts the name at its last dot, so "song.mp3" shows as "song". A name with no dot
            // makes lastIndexOf return -1, substring throws, and the catch shows the full name.
            try {
                holder.nameView.setText(name.substring(0,
                        name.lastIndexOf('.')));
            } catch (Exception e) {
                holder.nameView.setText(name);
            }

            if (audio.getAbsolutePath().equals(selectedPath)) {
                holder.selectView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not
                // shift between selected and unselected rows.
                holder.selectView.setVisibility(View.INVISIBLE);
            }
        }
      return convertView;
    }

    private class AudioViewHolder {
    	View containerView;
        TextView nameView;
        View selectView;
        View browserView;
    }

    /**
     * Does not call notifyDataSetChanged, so rows already on screen keep their old look until the
     * next redraw.
     */
    public void setShowBrowserEntry(boolean showBrowserEntry) {
        this.showBrowserEntry = showBrowserEntry;
    }
}
