/*
 * Shows a list of discovered servers, one row per entry, with name, serial number and IP address,
 * and marks the row whose serial matches the selected serial. The list is held by reference, so
 * changes the caller makes to it appear on the next redraw. Selection is kept as a serial string,
 * not a position: setSelectedSerial changes it, and getView compares each row's serial to it,
 * showing the select icon and ticking the check box on a match.
 */
package com.car.control.dvr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.car.control.util.NetworkListener;

import java.util.List;

public class ServerListAdapter extends BaseAdapter {

    private List<NetworkListener.ServerInfo> servers;

    private LayoutInflater inflater;

    /**
     * Until setSelectedSerial is called, a row is marked only if its serial equals this initial
     * string.
     */
    private String selectedSerial = "0000";

    public ServerListAdapter(List<NetworkListener.ServerInfo> serverInfos, Context context) {
        servers = serverInfos;
        inflater = LayoutInflater.from(context);
    }

    public void setSelectedSerial(String serial) {
        selectedSerial = serial;
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NetworkListener.ServerInfo server = servers.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.server_item, null);
        }
        // A freshly inflated row has no tag, so the holder is built once per row view and found
        // again from the tag each time that view is recycled.
        ServerViewHolder viewHolder = (ServerViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new ServerViewHolder();
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.server_name);
            viewHolder.serialText = (TextView) convertView.findViewById(R.id.server_serial);
            viewHolder.ipText = (TextView) convertView.findViewById(R.id.server_ipaddr);
            viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.server_select);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.server_checkbox);
            convertView.setTag(viewHolder);
        }
        viewHolder.nameText.setText(server.toString());
        viewHolder.serialText.setText(server.serialNumber);
        viewHolder.ipText.setText(server.ipAddress);

        // Both the icon and the check box are set on every call, because a recycled row would
        // otherwise keep the mark of the server it showed before.
        if (server.serialNumber.equals(selectedSerial)) {
            viewHolder.selectIcon.setVisibility(View.VISIBLE);
        } else {

            viewHolder.selectIcon.setVisibility(View.GONE);
        }
        viewHolder.checkBox.setChecked(server.serialNumber.equals(selectedSerial));

        return convertView;
    }

    private class ServerViewHolder {
        TextView nameText;
        TextView serialText;
        TextView ipText;
        ImageView selectIcon;
        CheckBox checkBox;
    }
}
