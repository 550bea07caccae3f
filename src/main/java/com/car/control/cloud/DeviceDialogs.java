/*
 * Builds AlertDialog pickers for devices bound to the cloud account and for recorders found on the
 * network, plus a plain string-list dialog and an unread-badge overlay. showDeviceSelectDialog
 * merges the account's bound devices from CloudStorage with CameraManager's searched devices into
 * one list with section headers. A tap dismisses the dialog, updates the cloud's current device or
 * CameraManager's selection, then reports the choice through the callback. showBondDialog lists
 * only bound devices. The static bondMode flag records which of the two dialogs handled the last
 * tap. Display names come from aliases in default shared preferences, keyed by serial number.
 */
package com.car.control.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import cn.carassist.carcloud.R;

import com.car.cloud.CloudStorage;
import com.car.cloud.DeviceInfo;
import com.car.control.dvr.CameraManager;
import com.car.control.util.NetworkListener;

import java.util.ArrayList;
import java.util.List;

public class DeviceDialogs {
    public interface DeviceSelectCallback {
        void onDeviceSelected(CloudDeviceItem cloudDeviceItem, NetworkListener.ServerInfo serverInfo);
    }

    public interface BondCallback {
        void onBondSelected(CloudDeviceItem cloudDeviceItem);
    }

    /**
     * Written by the click handlers: false after a pick in the select dialog, true after a pick in
     * the bond dialog.
     */
    public static boolean bondMode = false;

    public static void showDeviceSelectDialog(final Context context, int redpoint, final DeviceSelectCallback callback) {
        List<CloudDeviceItem> cloudDeviceItemList = new ArrayList<>();
        // Null while signed out. Then no bound rows are built, currentDevice stays null, and every
        // searched device is listed unfiltered.
        final CloudStorage cloud = CloudConfig.getCloud();
        DeviceInfo currentDevice = null;
        if (cloud != null) {
            currentDevice = cloud.getCurrentDevice();
            ArrayList<DeviceInfo> deviceList = cloud.getDevices();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            for (DeviceInfo device : deviceList) {
                CloudDeviceItem item = new CloudDeviceItem(null, device.serialNumber);
                // An alias is stored under the device's serial number as its key. With none saved,
                // the item keeps the serial it was built with.
                String alias = preferences.getString(device.serialNumber, "");
                if (!alias.equals(""))
                    item.setName(alias);
                item.setStatus(device.online);
                // The device's imei is passed as the item's alias, which the bond dialog does not
                // do.
                item.setAlias(device.imei);
                cloudDeviceItemList.add(item);
            }
        }
        // Never null, so the click handler can compare with equals directly.
        final String currentDeviceId = currentDevice == null ? "" : currentDevice.serialNumber;
        List<Object> data = new ArrayList<Object>();

        // The click handler looks up data.get(pos) in this same list. The order header, bound
        // items, header, searched items must therefore match the rows the adapter shows.
        data.add(new com.car.control.dvr.DeviceListAdapter.HeaderItem(context.getString(R.string.title_bond_device)));
        data.addAll(cloudDeviceItemList);
        data.add(new com.car.control.dvr.DeviceListAdapter.HeaderItem(context.getString(R.string.title_available_device)));
        List<NetworkListener.ServerInfo> searchedDevices = CameraManager.getInstance().getSearchedDevices();
        List<NetworkListener.ServerInfo> unbondedDevices = new ArrayList<>();
        List<NetworkListener.ServerInfo> serverInfoList = CameraManager.getInstance().getLanDevices();
        // The serials of LAN devices, handed to the adapter so it can mark rows reachable over
        // Wi-Fi.
        List<String> LANDevSNList = new ArrayList<String>();
        for (NetworkListener.ServerInfo serverInfo : serverInfoList) {
            LANDevSNList.add(serverInfo.serialNumber);
        }
        // Searched devices are filtered only when a cloud device is current. For example, bound A
        // and B with searched B and C leaves only C under the second header.
        if (null != currentDevice) {                      //如果已经选择了云端设备
            List<String> bondSerial = new ArrayList<String>();
            for (CloudDeviceItem cloudDeviceItem : cloudDeviceItemList) {
                bondSerial.add(cloudDeviceItem.getDeviceId());
            }
            for (NetworkListener.ServerInfo serverInfo : searchedDevices) {
                if (!bondSerial.contains(serverInfo.serialNumber)) {
                    unbondedDevices.add(serverInfo);
                }
            }

            // A placeholder ServerInfo keeps the available section from being empty. Its name and
            // serial are both the no-recorder string, and its tip holds the explanation.
            if (unbondedDevices.size() == 0) {
                NetworkListener.ServerInfo noSearchedDevSN = new NetworkListener.ServerInfo();
                noSearchedDevSN.tip = context.getString(R.string.tip_no_searched_device);
                noSearchedDevSN.serialNumber = context.getString(R.string.no_recorder);
                noSearchedDevSN.name = context.getString(R.string.no_recorder);
                unbondedDevices.add(noSearchedDevSN);
            }
            data.addAll(unbondedDevices);
        } else {
            data.addAll(searchedDevices);
        }
        ListView devListViews = new ListView(context);
        final com.car.control.dvr.DeviceListAdapter adapter = new com.car.control.dvr.DeviceListAdapter(context, data);
        Log.d("CloudUtil", "showAllDeviceSelectList: LANDevSNList=" + LANDevSNList);
        adapter.setWifiSerials(LANDevSNList);
        adapter.setSelectedSerial(currentDeviceId);
        NetworkListener.ServerInfo currentSelectDev = CameraManager.getCurrentServer();
        String currentSelectDevSN = "";
        if (null != currentSelectDev) {
            currentSelectDevSN = currentSelectDev.serialNumber;
        }
        adapter.setSelectedServerSerial(currentSelectDevSN);
        // Each non-matching entry sets false until a match sets true and breaks. For example,
        // unbonded C and D with C selected gives true at C. When the list is empty, as when no
        // cloud device is current, the flag is never set here.
        if (null != currentSelectDev) {
            for (NetworkListener.ServerInfo serverInfo : unbondedDevices) {
                if (currentSelectDev.serialNumber.equals(serverInfo.serialNumber)) {
                    adapter.setCurrentInSearchList(true);
                    break;
                }
                adapter.setCurrentInSearchList(false);
            }
        }

        // Both dialogs turn delete and rename off, so rows are only for picking.
        adapter.setDeleteEnabled(false);
        adapter.setRenameEnabled(false);
        adapter.setMessageType(redpoint);
        devListViews.setAdapter(adapter);

        final AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
        builder2.setTitle(R.string.ip_setting);

        builder2.setView(devListViews);
        builder2.setNegativeButton(R.string.cancel, null);
        // The dialog is created and shown first so the click listener can capture it and dismiss
        // it.
        final Dialog dialog = builder2.create();
        dialog.show();
        devListViews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                bondMode = false;
                dialog.dismiss();
                Object obj = data.get(pos);
                if (obj instanceof CloudDeviceItem) {
                    CloudDeviceItem item = (CloudDeviceItem) obj;
                    // Switches the cloud's current device only when another bound device is
                    // picked, found by a linear search on serial number. If no serial matches, the
                    // current device is left unchanged.
                    if (!currentDeviceId.equals(item.getDeviceId())) {
                        CloudStorage cloud = CloudConfig.getCloud();
                        if (cloud != null) {
                            ArrayList<DeviceInfo> list = cloud.getDevices();
                            for (DeviceInfo device : list) {
                                if (device.serialNumber.equals(item.getDeviceId())) {
                                    cloud.setCurrentDevice(device);
                                    break;
                                }
                            }
                        }
                    }
                    // Runs even when the tapped device is already current, so CameraManager's
                    // selection is refreshed on every pick.
                    CameraManager.getInstance().selectDeviceById(item.getDeviceId());
                    if (callback != null)
                        callback.onDeviceSelected(item, null);
                } else if (obj instanceof NetworkListener.ServerInfo) {
                    NetworkListener.ServerInfo item = (NetworkListener.ServerInfo) obj;
                    // Header rows are neither CloudDeviceItem nor ServerInfo, so tapping one only
                    // dismisses the dialog.
                    CameraManager.getInstance().selectServer(item);
                    if (callback != null)
                        callback.onDeviceSelected(null, item);
                }
            }
        });
    }


    /**
     * Converts density-independent pixels to pixels using the display metrics and truncates. For
     * example, 10 dp at density 2.0 gives 20 px.
     */
    private static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The context must be an Activity and the target view's parent a ViewGroup, because both are
     * cast without checks. The view is wrapped in a new FrameLayout in its old slot, and a 6 dp
     * dot is laid over its top-right corner, inset 10 dp. Each call adds another wrapper.
     */
    public static void showUnreadBadge(Context context, int id) {
        Activity act = (Activity) context;
        View drawer = act.findViewById(id);
        if (drawer == null)
            return;

        ImageView badgeView = new ImageView(context);
        badgeView.setScaleType(ImageView.ScaleType.FIT_XY);
        badgeView.setImageResource(R.drawable.notify_unread_messages);
        ViewGroup.LayoutParams params = drawer.getLayoutParams();

        ViewParent parent = drawer.getParent();
        FrameLayout tab = new FrameLayout(context);
        ViewGroup group = (ViewGroup) parent;
        // The index is taken before removal so the wrapper goes back into the same position. The
        // view's old layout params are reused so the wrapper takes its size and placement.
        final int index = group.indexOfChild(drawer);
        group.removeView(drawer);
        group.addView(tab, index, params);
        tab.addView(drawer);

        FrameLayout.LayoutParams badgeLayoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        badgeLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        int margin = dpToPx(context, 10);
        badgeLayoutParams.setMargins(0, margin, margin, 0);
        badgeLayoutParams.width = dpToPx(context, 6);
        badgeLayoutParams.height = dpToPx(context, 6);
        tab.addView(badgeView, badgeLayoutParams);
        // The group is invalidated so it redraws with the new wrapper and badge.
        group.invalidate();
    }

    /**
     * Like the select dialog, but it lists bound devices only and does not pass the imei as alias.
     * It uses this package's DeviceListAdapter, whose red-point type comes from redpoint.
     */
    public static void showBondDialog(final Context context, int redpoint, final BondCallback callback) {
        List<CloudDeviceItem> data = new ArrayList<CloudDeviceItem>();
        final CloudStorage cloud = CloudConfig.getCloud();
        DeviceInfo currentDevice = null;
        if (cloud != null) {
            currentDevice = cloud.getCurrentDevice();
            ArrayList<DeviceInfo> deviceList = cloud.getDevices();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            for (DeviceInfo device : deviceList) {
                CloudDeviceItem item = new CloudDeviceItem(null, device.serialNumber);
                String alias = preferences.getString(device.serialNumber, "");
                if (!alias.equals(""))
                    item.setName(alias);
                item.setStatus(device.online);
                data.add(item);
            }
        }
        final String currentDeviceId = currentDevice == null ? "" : currentDevice.serialNumber;
        ListView devListViews = new ListView(context);

        DeviceListAdapter adapter = new DeviceListAdapter(context, data);
        adapter.setSelectedDeviceId(currentDeviceId);
        adapter.setDeleteEnabled(false);
        adapter.setRenameEnabled(false);
        adapter.setRedPointType(redpoint);
        devListViews.setAdapter(adapter);

        AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
        builder2.setTitle(R.string.title_bond_device);

        builder2.setView(devListViews);
        builder2.setNegativeButton(R.string.cancel, null);
        final Dialog dialog = builder2.create();
        dialog.show();
        devListViews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                bondMode = true;
                dialog.dismiss();
                // The cast holds because this list contains only CloudDeviceItem entries, with no
                // headers.
                CloudDeviceItem item = (CloudDeviceItem) data.get(pos);
                if (!currentDeviceId.equals(item.getDeviceId())) {
                    CloudStorage cloud = CloudConfig.getCloud();
                    if (cloud != null) {
                        ArrayList<DeviceInfo> list = cloud.getDevices();
                        for (DeviceInfo device : list) {
                            if (device.serialNumber.equals(item.getDeviceId())) {
                                cloud.setCurrentDevice(device);
                                break;
                            }
                        }
                    }
                    // The callback sits inside the changed-device branch, so tapping the current
                    // device only dismisses and sets bondMode. It is still called when no stored
                    // device matches the serial.
                    if (callback != null)
                        callback.onBondSelected(item);
                }
            }
        });
    }

    /**
     * Shows the strings with the platform's single-line row layout. The caller's listener gets the
     * original position, so it can index items directly.
     */
    public static void showListDialog(Context context, String title, String[] items, final AdapterView.OnItemClickListener onItemClickListener) {
        ListView view = new ListView(context);
        ArrayAdapter<String> adapter = new ArrayAdapter(context,
                android.R.layout.simple_list_item_1, items);
        view.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, null);
        final Dialog dialog = builder.create();
        dialog.show();
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The dialog is dismissed before the listener is forwarded, so the listener may
                // open another dialog without this one still showing.
                dialog.dismiss();
                if (onItemClickListener != null)
                    onItemClickListener.onItemClick(adapterView, view, i, l);
            }
        });

    }
}
