/*
 * Renders cloud alarm messages as list rows, each showing a device name (a saved alias or the raw
 * sender), the send time, the event text and an unread dot, plus a checkbox while edit mode is on.
 * A boolean selection array runs parallel to the item list. notifyDataSetChanged grows it when the
 * list gets longer, insertItem shifts it, and setItems resets it. deleteChecked removes each
 * selected message from the message manager, from cloud storage when one is configured, and from
 * the list, then clears every selection.
 */
package com.car.control.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.car.cloud.CloudMessage;
import com.car.cloud.CloudStorage;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.MessageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmMsgAdapter extends BaseAdapter {
    private List<CloudMessage> items;

    /**
     * Index i holds the selection of items index i; the array can lag behind the list until
     * notifyDataSetChanged enlarges it.
     */
    private boolean[] checked;
    private boolean editMode = false;

    private LayoutInflater inflater;
    SharedPreferences preferences;
    public AlarmMsgAdapter(Context context, List<CloudMessage> items) {
        this.items = items;
        this.checked = new boolean[items.size()];
        this.inflater = LayoutInflater.from(context);
        // Default preferences store a device alias under a key equal to the message sender.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public List<CloudMessage> getItems() {
        return items;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public void toggleChecked(int position) {
        checked[position] = !checked[position];
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void deleteChecked() {
        CloudStorage cs = CloudConfig.getCloud();

        // Walks from the highest index down so each items.remove(i) never shifts an entry still to
        // be visited; with {true,false,true} it removes index 2, then index 0, and keeps the
        // middle item.
        for (int i = checked.length - 1; i >= 0; i--) {
            if (checked[i]) {
                CloudMessage message = items.get(i);
                MessageManager.getInstance().removeMessage(message);
                // With no cloud configured, the message is still removed locally and from the
                // message manager.
                if(cs != null) {
                   cs.deleteMessage(message.id);
                }
                items.remove(i);
                checked[i] = false;
            }
        }
        // Rebuilds the selection array at the new, shorter size with every flag false, and
        // refreshes the view.
        setItems(items);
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
        // The id is just the row position, so ids move whenever rows are removed or inserted.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CloudMessage item = items.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.alarm_msg_item, null);
        }

        // The holder cached in the row's tag means findViewById runs only once per inflated row
        // view.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();

            holder.checkBox = (CheckBox) convertView.findViewById(R.id.select_box);
            holder.devModel = (TextView) convertView.findViewById(R.id.devmodel);
            holder.alarmTime = (TextView) convertView.findViewById(R.id.alarmtime);
            holder.alarmEvent = (TextView) convertView.findViewById(R.id.alarmevent);
            holder.redPoint = convertView.findViewById(R.id.message_redpoint);
            convertView.setTag(holder);
        }
        //未读小红点显示
        if(MessageManager.getInstance().hasMessage(item)){
            holder.redPoint.setVisibility(View.VISIBLE);
        }else{
            holder.redPoint.setVisibility(View.GONE);
        }

        String devAlias = preferences.getString(item.from, null);
        // An empty or missing alias falls back to the raw sender string.
        if (devAlias != null && devAlias.length() > 0) {
            holder.devModel.setText(devAlias);
        } else {
            holder.devModel.setText(item.from);
        }
        holder.alarmTime.setText(formatTime(item.sendTime));
        try {
            // Content is parsed as JSON; a missing "text" key yields optString's empty string, and
            // unparsable content also shows empty text.
            JSONObject jsonObject = new JSONObject(item.content);
            String txt = jsonObject.optString("text");
            holder.alarmEvent.setText(txt);
        } catch (JSONException e) {
            e.printStackTrace();
            holder.alarmEvent.setText("");
        }

        if (editMode) {
            // Guards against a selection array shorter than the list, such as when items were
            // added without a refresh.
            boolean checked = this.checked.length > position ? this.checked[position] : false;
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(checked);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // The array only grows: old flags are copied by index and new slots start false, while a
        // shrinking list leaves it at its old length.
        if (items.size() > checked.length) {
            boolean[] oldChecked = checked;
            checked = new boolean[items.size()];
            for (int i = 0; i < oldChecked.length; i++) {
                if (oldChecked[i])
                    checked[i] = true;
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * Opens a false slot at position and shifts later flags up one: old {true,false} with an
     * insert at 1 gives {true,false,false}. Inserting at the end makes the loop skip the i ==
     * position case, and the new slot keeps its default false. Observers are not notified here.
     */
    public void insertItem(int position, CloudMessage item) {
        items.add(position, item);
        boolean[] oldChecked = checked;
        checked = new boolean[items.size()];
        for (int i = 0; i < oldChecked.length; i++) {
            if (i < position) {
                checked[i] = oldChecked[i];
            } else if (i == position) {
                checked[i] = false;
                checked[i + 1] = oldChecked[i];
            } else {
                checked[i + 1] = oldChecked[i];
            }
        }
    }

    /**
     * Returns true when the array is empty.
     */
    public boolean isAllChecked() {
        for (boolean b : checked) {
            if (!b)
                return false;
        }
        return true;
    }

    public void setItems(List<CloudMessage> items) {
        this.items = items;
        this.checked = new boolean[items.size()];
        notifyDataSetChanged();
    }

    public void setChecked(int index, boolean selected) {
        checked[index] = selected;
        notifyDataSetChanged();
    }

    public void setAllChecked(boolean chk) {
        for (int i = 0; i < checked.length; i++) {
            checked[i] = chk;
        }
        notifyDataSetChanged();
    }

    private String formatTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // sendTime is taken in seconds and scaled to milliseconds, so 60 becomes 60000 ms; it is
        // formatted in the device's default time zone.
        return sdf.format(new Date(time * 1000));
    }

    private class ViewHolder {
        CheckBox checkBox;
        TextView devModel;
        TextView alarmTime;
        TextView alarmEvent;
        View redPoint;
    }
}
