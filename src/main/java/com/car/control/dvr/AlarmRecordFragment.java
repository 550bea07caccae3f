/*
 * Presents alarm messages in a list backed by an AlarmMsgAdapter that the owner supplies after
 * construction. A normal tap opens AlarmDetailActivity for the message's id and records when the
 * monitor tab was last used, while in edit mode a tap toggles the row's check instead. A long
 * press switches edit mode on or off, and scrolling to the end of a list of at least 50 rows asks
 * the listener for more records. Selection changes are reported through OnAlarmActionListener.
 */
package com.car.control.dvr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import cn.carassist.carcloud.R;

import com.car.cloud.CloudMessage;
import com.car.control.NotifyRadioButton;
import com.car.control.monitor.AlarmDetailActivity;
import com.car.control.monitor.AlarmMsgAdapter;

import java.util.List;

public class AlarmRecordFragment extends FrameLayout {

    private ListView listView;
    private AlarmMsgAdapter alarmMsgAdapter;
    private OnAlarmActionListener listener;
    private NotifyRadioButton monitorButton;

    public AlarmRecordFragment(Context context) {
        this(context, null);
    }

    /**
     * The tap and long-press handlers read alarmMsgAdapter, so this has to be called before the
     * list receives any input.
     */
    public void setmAlarmMsgAdapter(AlarmMsgAdapter alarmMsgAdapter) {
        this.alarmMsgAdapter = alarmMsgAdapter;
        listView.setAdapter(alarmMsgAdapter);
    }

    public void setmListener(OnAlarmActionListener listener) {
        this.listener = listener;
    }

    public void setmMonitorButton(NotifyRadioButton mMonitorButton) {
        this.monitorButton = mMonitorButton;
    }

    public AlarmRecordFragment(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors delegate here, so initView runs for every way of creating the
     * view.
     */
    public AlarmRecordFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Stores the current wall-clock time in the default shared preferences and clears the notify
     * mark on the monitor button, if one was set.
     */
    private void markTabClicked() {
        long curTime = System.currentTimeMillis();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.edit().putLong("tab_monitor_last_clicked_time", curTime).apply();
        if (monitorButton != null) {
            monitorButton.showNotify(false);
        }
    }

    private void initView() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fragment_alarm_record, this);
        listView = (ListView) findViewById(R.id.lvAlarmRecord);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<CloudMessage> msgList = alarmMsgAdapter.getItems();
                // Ignores taps when the item list is null or empty, or when the position lies past
                // its end.
                if (msgList != null && msgList.size() > 0 && position < msgList.size()) {
                    if (alarmMsgAdapter.isEditMode()) {
                        alarmMsgAdapter.toggleChecked(position);
                        notifyListener();
                    } else {
                        CloudMessage msg = msgList.get(position);
                        Intent intent = new Intent(getContext(), AlarmDetailActivity.class);
                        intent.putExtra("key_msg_id", msg.id);
                        getContext().startActivity(intent);
                        markTabClicked();
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Every long press starts with no rows checked: leaving edit mode drops the
                // selection, and entering it checks only the pressed row. Returning true consumes
                // the press, so the tap handler does not also run.
                alarmMsgAdapter.setAllChecked(false);
                if (alarmMsgAdapter.isEditMode()) {
                    alarmMsgAdapter.setEditMode(false);
                } else {
                    alarmMsgAdapter.setEditMode(true);
                    alarmMsgAdapter.setChecked(position, true);
                }
                notifyListener();
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // request more records once a full page is loaded and the end is reached
                if (totalItemCount >= 50 && (firstVisibleItem + visibleItemCount) >= totalItemCount
                        && listener != null) {
                    listener.onLoadMore();
                }
            }
        });
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    public interface OnAlarmActionListener {
        void onSelectionChanged();
        void onLoadMore();
    }
}
