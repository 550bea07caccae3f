/*
 * Renders a mixed list in which each element is either a TrackSummary, shown as a block of totals,
 * or a TrackEntry, shown as one trip row with times, addresses, duration, distance and a delete
 * control. getView checks each element's runtime type and shows one of two layouts inside the same
 * inflated item view, hiding the other. Entry addresses are looked up in a caller-supplied map of
 * display names, with the raw value as the fallback. Row taps and delete taps are passed to a
 * TrackActionListener by position.
 */
package com.car.control.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.car.control.util.NetworkUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TrackListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Object> items;
    /**
     * The constructor replaces this initial map with the caller's map, so names added to that map
     * later appear on the next getView.
     */
    private Map<String, String> addressNames = new HashMap<>();
    private TrackActionListener listener;

    public TrackListAdapter(Context context, List<Object> data,
                            Map<String, String> addressNameMap, TrackActionListener l) {
        super();
        this.context = context;
        this.listener = l;
        this.items = data;
        this.addressNames = addressNameMap;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_replay_track, null);
        }
        TrackItemHolder holder = (TrackItemHolder) view.getTag();
        // Holder creation, including both click listeners, runs only the first time a view is
        // bound, and recycled views reuse the holder from their tag.
        if (holder == null) {
            holder = new TrackItemHolder();
            holder.totalInfoLayout = (LinearLayout) view.findViewById(R.id.llTotalInfo);
            holder.distanceView = (TextView) view.findViewById(R.id.tvTotal1);
            holder.durationView = (TextView) view.findViewById(R.id.tvTotal2);
            holder.avgSpeedView = (TextView) view.findViewById(R.id.tvTotal3);
            holder.maxSpeedView = (TextView) view.findViewById(R.id.tvTotal4);
            holder.totalDistanceView = (TextView) view.findViewById(R.id.tvTotal5);
            holder.countView = (TextView) view.findViewById(R.id.tvTotal6);
            holder.trackItemLayout = (LinearLayout) view.findViewById(R.id.llTrackItem);
            holder.trackItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });
            holder.startTimeView = (TextView) view.findViewById(R.id.tvStartTime);
            holder.endTimeView = (TextView) view.findViewById(R.id.tvEndTime);
            holder.startAddressView = (TextView) view.findViewById(R.id.tvStartAddress);
            holder.endAddressView = (TextView) view.findViewById(R.id.tvEndAddress);
            holder.startAddressLayout = (LinearLayout) view.findViewById(R.id.llStartAddress);
            holder.endAddressLayout = (LinearLayout) view.findViewById(R.id.llEndAddress);
            holder.costTimeView = (TextView) view.findViewById(R.id.tvCostTime);
            holder.trackDistanceView = (TextView) view.findViewById(R.id.tvDistance);
            holder.deleteView = (TextView) view.findViewById(R.id.tvDel);
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDelete(position);
                    }
                }
            });
        }

        // Elements of any other type leave the view showing whatever it was last bound to.
        if (items.get(position) instanceof TrackSummary) {
            holder.totalInfoLayout.setVisibility(View.VISIBLE);
            holder.trackItemLayout.setVisibility(View.GONE);
            TrackSummary summary = (TrackSummary) items.get(position);
            // distance is treated as metres, so 12345 becomes "12.35km".
            String text = String.format(Locale.getDefault(), "%.2fkm", summary.distance / 1000);
            holder.distanceView.setText(text);

            // Example: 3725 seconds gives 01:02:05, from 3725 / 3600 = 1 hour, 125 / 60 = 2
            // minutes and 5 seconds left over.
            long seconds = summary.duration;
            text = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                    seconds / 3600, seconds % 3600 / 60, seconds % 3600 % 60);
            holder.durationView.setText(text);

            // avgSpeed is printed as stored, while maxSpeed is multiplied by 3.6, so a maxSpeed of
            // 10 shows as 36.00km/h.
            text = String.format(Locale.getDefault(), "%.2fkm/h", summary.avgSpeed);
            holder.avgSpeedView.setText(text);
            // max speed is stored in m/s
            text = String.format(Locale.getDefault(), "%.2fkm/h", summary.maxSpeed * 3.6f);
            holder.maxSpeedView.setText(text);

            text = String.format(Locale.getDefault(), "%.2fkm", summary.totalDistance / 1000);
            holder.totalDistanceView.setText(text);

            text = String.format(Locale.getDefault(), "%d", summary.count);
            holder.countView.setText(text);
        } else if (items.get(position) instanceof TrackEntry) {
            holder.totalInfoLayout.setVisibility(View.GONE);
            holder.trackItemLayout.setVisibility(View.VISIBLE);
            // When NetworkUtil.canShowAddress returns false, both address rows are hidden for this
            // entry.
            if(!NetworkUtil.canShowAddress(context)){
                holder.startAddressLayout.setVisibility(View.GONE);
                holder.endAddressLayout.setVisibility(View.GONE);
            }
            TrackEntry entry = (TrackEntry) items.get(position);
            holder.startTimeView.setText(entry.startTime);
            holder.endTimeView.setText(entry.endTime);
            // A key missing from addressNames means no display name is known, so the raw start
            // address is shown. The end address below uses the same fallback.
            String address = addressNames.get(entry.startAddress);
            if (address == null) {
                address = entry.startAddress;
            }
            holder.startAddressView.setText(address);
            address = addressNames.get(entry.endAddress);
            if (address == null) {
                address = entry.endAddress;
            }
            holder.endAddressView.setText(address);
            // Unlike the summary, the fields are not zero-padded, so a costTime of 3725 seconds
            // shows as 1:2:5.
            String text = String.format(Locale.getDefault(), "%d:%d:%d",
                    entry.costTime / 3600, entry.costTime%3600 / 60, entry.costTime % 60);
            holder.costTimeView.setText(text);
            text = String.format(Locale.getDefault(), "%.2fkm", entry.distance / 1000);
            holder.trackDistanceView.setText(text);
        }

        return view;
    }

    /**
     * One trip row. startTimeUnix and trackDate are not displayed by getView and are reached
     * through getStartTimeUnix and toString.
     */
    static class TrackEntry {
        public String startTime = "";
        public String endTime = "";
        public String startAddress = "";
        public String endAddress = "";
        public float distance = 0;
        public long costTime = 0;
        long startTimeUnix = 0;
        String trackDate = "";

        public TrackEntry() {}

        public long getStartTimeUnix() {
            return startTimeUnix;
        }

        @Override
        public String toString() {
            return "trackDate:" + trackDate + ", startTimeUnix:" + startTimeUnix + ", startTime:" + startTime
                    + ", endTime:" + endTime + ", startAddress:" + startAddress + ", endAddress:" + endAddress
                    + ", distance:" + distance + ", costTime:" + costTime;
        }
    }

    /**
     * Totals for the summary block. distance and totalDistance are divided by 1000 for display and
     * maxSpeed is multiplied by 3.6, while duration in seconds, avgSpeed and count are shown as
     * stored.
     */
    static class TrackSummary {
        public float distance = 0;
        public long duration = 0;
        public float avgSpeed = 0;
        public float maxSpeed = 0;
        public float totalDistance = 0;
        public int count = 0;

        public TrackSummary() {}
    }

    /**
     * Both callbacks receive the row's adapter position, and they are skipped when no listener was
     * passed in.
     */
    interface TrackActionListener {
        void onItemClick(int position);
        void onDelete(int position);
    }

    /**
     * Holds child views for both the summary block and the trip row, since one recycled view can
     * show either.
     */
    static class TrackItemHolder {
        LinearLayout totalInfoLayout, trackItemLayout;
        TextView distanceView, durationView, avgSpeedView, maxSpeedView;
        TextView totalDistanceView, countView;
        TextView startTimeView, endTimeView, startAddressView, endAddressView;
        LinearLayout startAddressLayout, endAddressLayout;
        TextView costTimeView, trackDistanceView, deleteView;
    }
}
