/*
 * Binds CloudDeviceItem entries to rows that show the name, the serial or alias with its status, a
 * selection mark, an unread red point, and rename and delete buttons. Rows are recycled through a
 * view holder stored as the row's tag. Each bind rewrites the position tags that the button
 * listeners use to find their item. Rename saves the name to preferences and the item, and delete
 * asks the cloud to unbind the device; both then refresh the list.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.cloud.WebSocketUtil;
import com.car.control.carlife.PositionClickListener;
import com.car.control.util.NetworkUtil;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private List<CloudDeviceItem> devices;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts empty, so no row shows the selection mark unless a device id is itself empty.
     */
    private String selectedDeviceId = "";
    private boolean renameEnabled = true;
    private boolean deleteEnabled = true;
    /**
     * Message type checked for the red point; 0 turns the red point off for every row.
     */
    private int redPointType = 0;

    public DeviceListAdapter(Context c, List<CloudDeviceItem> list){
        this.context = c;
        this.devices = list;
        this.inflater = LayoutInflater.from(c);
    }

    public void setRedPointType(int redPointType) {
        this.redPointType = redPointType;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CloudDeviceItem item = devices.get(position);
        DeviceViewHolder holder = null;
        // A new row wires its views and its two click listeners once. Recycled rows reuse them
        // through the holder, so only per-row data is set on each bind.
        if (convertView == null){
            convertView = inflater.inflate(R.layout.device_item, null);
            holder = new DeviceViewHolder();
            holder.serialView = convertView.findViewById(R.id.device_serial);
            holder.nameView = convertView.findViewById(R.id.device_name);
            holder.deleteView = convertView.findViewById(R.id.device_delete);
            // The listener is built with the row and the delete id, which is the same key the
            // position tag is stored under, and pos[0] is used as the list index.
            PositionClickListener del_listener = new PositionClickListener(convertView, R.id.device_delete) {
                @Override
                public void onItemClick(View v, int... pos) {
                    CloudDeviceItem device = devices.get(pos[0]);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle(context.getString(R.string.msg_cloud_delete_device_title));
                    dialog.setMessage(context.getString(R.string.msg_cloud_delete_device_msg));
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deleting needs a signed-in account; otherwise only a toast is shown.
                            if (!CloudConfig.getAccount().isSignedIn()) {
                                Toast.makeText(context, context.getString(R.string.msg_operation_need_login), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Only asks the cloud to drop the binding. The list itself is not
                            // changed here, so the refresh just redraws the current items.
                            WebSocketUtil.getInstance().removeBond(device.getDeviceId(), null);
                            DeviceListAdapter.this.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    dialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            };
            holder.deleteView.setOnClickListener(del_listener);
            holder.renameView = convertView.findViewById(R.id.rename);
            PositionClickListener rename_listener = new PositionClickListener(convertView, R.id.rename) {
                @Override
                public void onItemClick(View v, int... pos) {
                    // The item is captured by the OK handler, so the rename applies to the item
                    // chosen at click time even if the row is recycled later.
                    CloudDeviceItem it = devices.get(pos[0]);
                    final EditText input = new EditText(context);
                    input.setSingleLine();
                    if (it.getName() != null) {
                        input.setText(it.getName());
                    }
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle(context.getString(R.string.setting_cloud_device_rename));
                    dialog.setView(input);
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty name is saved as it is, and the row then falls back to the
                            // no-name text.
                            String name = input.getText().toString();
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor ed = sp.edit();
                            // The name is keyed by the bare device id in the default preferences,
                            // and commit writes synchronously before the item and the list are
                            // updated.
                            ed.putString(it.getDeviceId(), name);
                            ed.commit();
                            it.setName(name);
                            DeviceListAdapter.this.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    dialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            };
            holder.renameView.setOnClickListener(rename_listener);
            holder.selectView = convertView.findViewById(R.id.device_select);
            holder.redPointView = convertView.findViewById(R.id.device_redpoint);
            convertView.setTag(holder);
            // Positions are stored under the button ids and rewritten on every bind, because a
            // recycled row now stands for a different position.
            convertView.setTag(R.id.rename, position);
            convertView.setTag(R.id.device_delete, position);
        }else {
            holder = (DeviceViewHolder) convertView.getTag();
            convertView.setTag(R.id.rename, position);
            convertView.setTag(R.id.device_delete, position);
        }

        // The red point needs a nonzero type and a message of that type for this device id.
        if (redPointType != 0
                && MessageManager.getInstance().hasSerialMessage(item.getDeviceId(), redPointType)) {
            holder.redPointView.setVisibility(View.VISIBLE);
        } else {
            holder.redPointView.setVisibility(View.INVISIBLE);
        }

        // A null or empty name shows the no-name string.
        String displayName = item.getName();
        if (displayName != null && displayName.length() > 0) {
            holder.nameView.setText(displayName);
        } else {
            holder.nameView.setText(R.string.no_name);
        }
        String serialNumber = item.getDeviceId();
        // The alias replaces the serial only while the network is up and the alias is not empty;
        // the alias defaults to empty.
        if (NetworkUtil.isNetworkAvailable(context) && !item.getAlias().isEmpty()) {
            // Show the alias in place of the serial number when one is set.
            serialNumber = item.getAlias();
        }
        // Status 1, 0 and 2 append the online, offline and standby text; no other value sets the
        // serial text.
        if (item.getStatus() == 1) {
            holder.serialView.setText(serialNumber + context.getString(R.string.setting_cloud_online));
        } else if (item.getStatus() == 0) {
            holder.serialView.setText(serialNumber + context.getString(R.string.setting_cloud_offline));
        } else if (item.getStatus() == 2) {
            holder.serialView.setText(serialNumber + context.getString(R.string.setting_cloud_standby));
        }
        // equals is called on the selected id, so setSelectedDeviceId must be given a non-null id.
        if (selectedDeviceId.equals(item.getDeviceId())) {
            holder.selectView.setVisibility(View.VISIBLE);
        } else {
            holder.selectView.setVisibility(View.INVISIBLE);
        }

        // Hidden buttons use INVISIBLE, so they keep their layout space.
        if (deleteEnabled) {
            holder.deleteView.setVisibility(View.VISIBLE);
        } else {
            holder.deleteView.setVisibility(View.INVISIBLE);
        }

        if (renameEnabled) {
            holder.renameView.setVisibility(View.VISIBLE);
        } else {
            holder.renameView.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public void setSelectedDeviceId(String id) {
        this.selectedDeviceId = id;
    }

    /**
     * Caches the row's views so recycled rows skip findViewById.
     */
    private class DeviceViewHolder {
        TextView serialView;
        TextView nameView;
        View deleteView;
        View renameView;
        View selectView;
        View redPointView;
    }

    public void setRenameEnabled(boolean enabled) {
        this.renameEnabled = enabled;
    }

    public void setDeleteEnabled(boolean enabled) {
        this.deleteEnabled = enabled;
    }
}
