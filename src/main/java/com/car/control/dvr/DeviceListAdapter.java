package com.car.control.dvr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.car.control.cloud.CloudDeviceItem;
import com.car.control.cloud.MessageManager;
import com.car.control.util.NetworkListener;
import com.car.control.util.NetworkUtil;
import com.car.control.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 在线设备列表显示adapter
 */
public class DeviceListAdapter extends BaseAdapter {

    private Context context;

    private List<Object> items;

    private LayoutInflater inflater;

    private String selectedSerial = "";

    private String selectedServerSerial = "";

    private List<String> wifiSerials = new ArrayList<String>();

    private boolean hideSelection = false;

    private int messageType = 0;

    /**
     * Section label row. It is drawn with the content layout hidden, and isEnabled makes its
     * position unclickable.
     */
    public static class HeaderItem {

        String text;
        public HeaderItem(String text) {
            this.text = text;
        }
    }

    public void setWifiSerials(List<String> serials) {
        this.wifiSerials = serials;
    }

    public void setSelectedServerSerial(String serial) {
        selectedServerSerial = serial;
    }

    public void setHideSelection(boolean hideSelection) {
        this.hideSelection = hideSelection;
    }

    /**
     * Header positions are computed only here, so isEnabled reflects the list as it was when the
     * adapter was built.
     */
    public DeviceListAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.updateHeaderPositions();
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
        return position;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);

        DeviceViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_all_device, null);
            viewHolder = new DeviceViewHolder();
            viewHolder.serialText = (TextView) convertView.findViewById(R.id.device_serial);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.device_name);
            viewHolder.selectView = convertView.findViewById(R.id.device_select);
            viewHolder.redPointView = convertView.findViewById(R.id.device_redpoint);
            viewHolder.onlineStatusText = (TextView) convertView.findViewById(R.id.tvOnlineStatus);


            viewHolder.headLayout = (LinearLayout) convertView.findViewById(R.id.llAllDeviceHead);
            viewHolder.headText = (TextView) convertView.findViewById(R.id.tvAllDeviceHead);
            viewHolder.contentLayout = (LinearLayout) convertView.findViewById(R.id.rlAllDeviceContent);
            viewHolder.wifiIcon = (ImageView) convertView.findViewById(R.id.ivWIFI);
            convertView.setTag(viewHolder);
            // The row position is stored under the rename and delete ids. It is rewritten on every
            // bind because a recycled view moves to a new position.
            convertView.setTag(R.id.rename, Integer.valueOf(position));
            convertView.setTag(R.id.device_delete, Integer.valueOf(position));
        } else {
            viewHolder = (DeviceViewHolder) convertView.getTag();
            convertView.setTag(R.id.rename, Integer.valueOf(position));
            convertView.setTag(R.id.device_delete, Integer.valueOf(position));
        }

        // Recycled views may come from another item type, so each branch sets the visibility of
        // every shared view it uses.
        if (item instanceof CloudDeviceItem) {  // 有该类型的未读消息时显示红点
            viewHolder.headLayout.setVisibility(View.GONE);
            viewHolder.contentLayout.setVisibility(View.VISIBLE);
            viewHolder.onlineStatusText.setVisibility(View.VISIBLE);
            CloudDeviceItem cloudItem = (CloudDeviceItem) item;
            // A messageType of 0 means no red point is ever shown. Otherwise the point shows only
            // while MessageManager reports messages of that type for this device.
            if (messageType != 0) {
                if (!MessageManager.getInstance().hasSerialMessage(cloudItem.getDeviceId(), messageType)) {
                    viewHolder.redPointView.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.redPointView.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.redPointView.setVisibility(View.INVISIBLE);
            }
            String name = cloudItem.getName();
            if (null != name && name.length() > 0) {
                viewHolder.nameText.setText(name);
            } else {
                viewHolder.nameText.setText(R.string.no_name);
            }
            String serial = cloudItem.getDeviceId();
            // The alias replaces the device id in the serial text only when alias display is on
            // and the alias is non-empty. getAlias must not return null here.
            if (NetworkUtil.useDeviceAlias(context) && !cloudItem.getAlias().isEmpty()) {
                serial = cloudItem.getAlias();
            }
            viewHolder.serialText.setText(serial);

            //在线/离线
            /*
            * 当在线/离线时，列表的显示时０即离线，１即在线　，　当休眠时为2*/
            String strOnlineStatus = context.getString(R.string.setting_cloud_offline);
            // Status 1 shows online, 0 offline and 2 standby. Any other value keeps the offline
            // text set just above.
            if (cloudItem.getStatus() == 1) {
                strOnlineStatus = context.getString(R.string.setting_cloud_online);
            } else if (cloudItem.getStatus() == 0) {
                strOnlineStatus = context.getString(R.string.setting_cloud_offline);
            }

            else if (cloudItem.getStatus() == 2) {   // 列表显示：设备休眠时，显示“休眠”
                strOnlineStatus = context.getString(R.string.setting_cloud_standby);
            }
            viewHolder.onlineStatusText.setText(TextUtil.format(strOnlineStatus));



            if (selectedSerial.equals(cloudItem.getDeviceId())) {
                viewHolder.selectView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectView.setVisibility(View.INVISIBLE);
            }

            // hideSelection overrides a matching selectedSerial, so the tick is never shown while
            // it is set.
            if (hideSelection) {
                viewHolder.selectView.setVisibility(View.INVISIBLE);
            }


            // wifiSerials is the list reference passed to setWifiSerials, so the caller's later
            // changes appear on the next redraw.
            if (wifiSerials.contains(cloudItem.getDeviceId())) {
                viewHolder.wifiIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.wifiIcon.setVisibility(View.INVISIBLE);
            }

        } else if (item instanceof  NetworkListener.ServerInfo) {
            viewHolder.headLayout.setVisibility(View.GONE);
            viewHolder.contentLayout.setVisibility(View.VISIBLE);
            viewHolder.wifiIcon.setVisibility(View.GONE);
            viewHolder.onlineStatusText.setVisibility(View.INVISIBLE);
            viewHolder.redPointView.setVisibility(View.INVISIBLE);
            NetworkListener.ServerInfo serverItem = (NetworkListener.ServerInfo) item;
            viewHolder.serialText.setText(serverItem.serialNumber);
            viewHolder.nameText.setText(serverItem.ipAddress);
            if (selectedServerSerial.equals(serverItem.serialNumber)) {
                viewHolder.selectView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectView.setVisibility(View.INVISIBLE);
            }
        } else if (item instanceof HeaderItem) {
            // Only the header and content layouts are switched. The other views sit inside the
            // hidden content layout, so their stale state is not visible.
            viewHolder.headLayout.setVisibility(View.VISIBLE);
            viewHolder.contentLayout.setVisibility(View.GONE);
            HeaderItem headerItem = (HeaderItem) item;
            viewHolder.headText.setText(headerItem.text);
        }
		return convertView;
	}

	private class DeviceViewHolder {
        TextView serialText;
        TextView nameText;
        View selectView;
        View redPointView;
        TextView onlineStatusText;

        LinearLayout headLayout;
        TextView headText;
        LinearLayout contentLayout;
        ImageView wifiIcon;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled so they cannot be selected or clicked.
        if (headerPositions.contains(position)) {
            return false;
        } else {
            return true;
        }
    }

    private List<Integer> headerPositions = new ArrayList<>();

    private void updateHeaderPositions() {
        headerPositions.clear();
        for (int i = 0; i < items.size(); i++) {
            Object o = items.get(i);
            if (o instanceof HeaderItem) {
                headerPositions.add(i);
            }
        }
    }

    public void setLoadingState(boolean isloading) {
    }

    public void setMessageType (int messageType) {
        this.messageType = messageType;
    }

    public void setSelectedSerial(String serial) {
        selectedSerial = serial;
    }

    public void setEditMode(boolean isEdit) {
    }

    public void setCurrentInSearchList(boolean inList) {
    }

    public void setDeleteEnabled(boolean enabled) {
    }

    public void setRenameEnabled(boolean enabled) {
    }
}
