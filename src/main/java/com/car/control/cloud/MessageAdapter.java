/*
 * Binds a list of CloudMessage objects to rows of the system message layout, showing each
 * message's content, a send time phrased relative to now, and a dot that is visible while
 * MessageManager still reports the message. Rows are recycled through convertView, and a
 * MessageViewHolder kept as the view tag holds the three child views.
 */
package com.car.control.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.car.cloud.CloudMessage;
import com.car.common.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessageAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<CloudMessage> messages;

    public MessageAdapter(Context context, List<CloudMessage> items) {
        super();
        this.context = context;
        messages = items;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Takes seconds since the epoch, scales them to milliseconds for Date, and formats hour and
     * minute in the default time zone.
     */
    public static String formatTime (long date){
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        return sdf.format(new Date(date * 1000));
    }

    public static String formatDateTime (long date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        return sdf.format(new Date(date * 1000));
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CloudMessage msg = messages.get(position);
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.system_message_item, null);
        }
        // A recycled view already carries its holder, while a freshly inflated view has no tag and
        // gets one here.
        MessageViewHolder holder = (MessageViewHolder) view.getTag();
        if (holder == null) {
            holder = new MessageViewHolder();
            holder.timeView = (TextView) view.findViewById(R.id.system_message_time);
            holder.messageView = (TextView) view.findViewById(R.id.system_message_msg);
            holder.unreadDot = view.findViewById(R.id.system_message_redpoint);
            view.setTag(holder);
        }

        // sendTime is in seconds, so the clock is scaled down first. Example: a message sent 600 s
        // ago gives 600, which takes the second branch and shows "10" followed by the minutes
        // string. Anything under 120, including a future sendTime, takes the first branch.
        long timeDiff = System.currentTimeMillis() / 1000 - msg.sendTime;
        if (timeDiff < 120) {
            holder.timeView.setText(context.getString(R.string.post_view_time_inside2));
        } else if (timeDiff >= 120 && timeDiff < 60 * 60) {
            holder.timeView.setText(timeDiff / 60 + context.getString(R.string.post_view_time_inside60));
        } else if ( msg.sendTime > DateUtil.getTodayStart()){
            holder.timeView.setText(context.getString(R.string.post_view_time_insidetoday) + formatTime(msg.sendTime));
        } else if (msg.sendTime > DateUtil.getYesterdayStart()) {
            holder.timeView.setText(context.getString(R.string.post_view_time_insideyesterday) + formatTime(msg.sendTime));
        } else {
            holder.timeView.setText(formatDateTime(msg.sendTime));
        }

        holder.messageView.setText(msg.content);
        // Both branches set visibility because the row may be recycled from a message in the other
        // state.
        if (MessageManager.getInstance().hasMessage(msg)) {
            holder.unreadDot.setVisibility(View.VISIBLE);
        } else {
            holder.unreadDot.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    private static class MessageViewHolder {
        TextView timeView;
        TextView messageView;
        View unreadDot;
    }
}
