/*
 * Shows the devices bound to the user's cloud account and keeps that list current. onCreate builds
 * CloudDeviceItem entries from the devices CloudConfig.getCloud() reports. Each entry takes its
 * display name from the default SharedPreferences, keyed by serial number. The entries go to the
 * DeviceView, and bondListener is registered with WebSocketUtil until onDestroy removes it. Pushed
 * updates either rebuild the list or change one device's online status. onActivityResult turns a
 * scan result into a serial number for the view, and in car mode the activity asks before quitting
 * while no device is bound and fetches missing IMEIs over HTTP.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.cloud.CloudStorage;
import com.car.cloud.DeviceInfo;
import com.car.cloud.NoOpDataListener;
import com.car.cloud.WebSocketUtil;
import com.car.control.BaseActivity;
import com.car.control.util.HttpClient;
import com.car.control.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BondActivity extends BaseActivity
{
    private static final String TAG = "CarSvc_BondActivity";

    /**
     * Built at the end of onCreate; onBackPressed shows it in car mode whenever no device is
     * bound.
     */
    private Dialog quitDialog;
    private DeviceView deviceView;
    /**
     * onCreate hands this list to the DeviceView, and later updates clear and refill this same
     * instance instead of assigning a new list. The view is then told to reload or refresh so it
     * shows the new contents.
     */
    private List<CloudDeviceItem> deviceList = new ArrayList<>();
    /**
     * Created with the activity; fetchImei posts its view reload through it rather than touching
     * the view inside the HTTP callback.
     */
    private Handler handler = new Handler();

    /**
     * Only device list and online events are acted on; onLogout is deliberately empty.
     */
    private NoOpDataListener bondListener = new NoOpDataListener()
    {
        @Override
        public void onLogout()
        {
        }

        @Override
        public void onDeviceUpdate(ArrayList<DeviceInfo> devices)
        {
            Log.i(TAG, "onDeviceBondlist,list = " + devices);
            deviceList.clear();
            SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(BondActivity.this);
            for (DeviceInfo info : devices)
            {
                String name;
                CloudDeviceItem item = new CloudDeviceItem(null, info.serialNumber);
                if (!((name = share.getString(info.serialNumber, "")) == null || name.equals("")))
                {
                    item.setName(name);
                }
                item.setStatus(info.online);
                item.setAlias(info.imei);
                deviceList.add(item);
                // In car mode an entry with an empty IMEI gets a background lookup; fetchImei
                // fills the alias later and reloads the view again.
                if (NetworkUtil.isCarMode(BondActivity.this) && info.imei.isEmpty())
                {
                    fetchImei(item);
                }
            }
            deviceView.reloadDevices();
        }

        @Override
        public void onDeviceOnline(String serialNum, int status)
        {
            Log.i(TAG, "serialNum = " + serialNum + ", onLine = " + status);
            for (CloudDeviceItem item : deviceList)
            {
                if (item.getDeviceId().equals(serialNum))
                {
                    item.setStatus(status);
                }
            }
            deviceView.refreshAdapter();
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            Bundle bundle = data.getExtras();
            if (bundle == null)
            {
                Log.i(TAG, "onActivityResult: bundle=null");
                return;
            }
            String result = bundle.getString("result");
            if (result == null)
            {
                Log.i(TAG, "onActivityResult: bundle.getString(\"result\")=null");
                return;
            }
            Log.i(TAG, "onActivityResult: " + result);
            if (result.startsWith("http"))
            {
                // The text after the first "online=" must be exactly "0", so the offline dialog
                // appears only when that parameter ends the string; "online=0&x=1" falls through
                // to the sn branches.
                if (result.contains("online=")
                        && result.substring(result.indexOf("online=") + "online=".length()).equals("0"))
                {
                    Log.w(TAG, "please check your device network !!!");
                    AlertDialog.Builder deviceOfflineDialog = new AlertDialog.Builder(this);
                    deviceOfflineDialog.setTitle(R.string.device_offline_title);
                    deviceOfflineDialog.setMessage(R.string.device_offline);
                    deviceOfflineDialog.setPositiveButton(R.string.ok, null);
                    deviceOfflineDialog.create().show();
                }
                else if ((result.contains("?sn=")) && (result.contains("&online")))
                {
                    result = result.substring(result.indexOf("?sn=")+"?sn=".length(), result.indexOf("&"));
                    deviceView.setScanResult(result);
                }
                else if ((result.contains("?sn=")) && !(result.contains("&online")))
                {
                    result = result.substring(result.indexOf("?sn=")+"?sn=".length());
                    deviceView.setScanResult(result);
                }
                else
                {
                    Toast.makeText(this, getString(R.string.setting_bond_device_nodevice), Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                deviceView.setScanResult(result);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        if (NetworkUtil.isCarMode(this))
        {
            CloudStorage cloud = CloudConfig.getCloud();
            if (cloud != null && cloud.getDevices().size() != 0)
            {
                super.onBackPressed();
            }
            else
            {
                quitDialog.show();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which is why the car-mode title
        // removal comes first.
        if (NetworkUtil.isCarMode(this))
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.activity_bond);
        ActionBar actionBar = getActionBar();
        if (null != actionBar)
        {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            setActionBarMidtitleAndUpIndicator(this, getString(R.string.device_fragment));
        }

        deviceView = (DeviceView)findViewById(R.id.bond_device);

        // With no cloud instance the view gets no item list here and waits for a device update
        // from the listener. Aliases are not set on this path.
        CloudStorage cloud = CloudConfig.getCloud();
        if (cloud != null)
        {
            List<DeviceInfo> deviceInfo = cloud.getDevices();
            deviceList.clear();
            SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(this);
            for (DeviceInfo info : deviceInfo)
            {
                String name;
                CloudDeviceItem item = new CloudDeviceItem(null, info.serialNumber);
                if (!((name = share.getString(info.serialNumber, "")) == null || name.equals("")))
                {
                    item.setName(name);
                }
                item.setStatus(info.online);
                deviceList.add(item);

            }
            deviceView.setDeviceItemList(deviceList);
        }

        if (NetworkUtil.isCarMode(this))
        {
            deviceView.hideSampleButton();
        }
        // Paired with removeListener in onDestroy so the destroyed activity stops receiving
        // updates.
        WebSocketUtil.getInstance().addListener(bondListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.quit_title);
        builder.setMessage(R.string.quit_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                finish();
                sendBroadcast(new Intent("action_finish_carcontrol"));
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        quitDialog = builder.create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false keeps the skip menu hidden in car mode.
        if (NetworkUtil.isCarMode(this))
        {
            return false;
        }
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_bond, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        WebSocketUtil.getInstance().removeListener(bondListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Both the skip item and the Up button simply close the screen, and every item is reported
        // as handled.
        if (id == R.id.bond_skip)
        {
            finish();
        }
        else if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return true;
    }

    /**
     * Requests the device record by serial number and copies its "imei" field into the alias.
     * optString yields an empty string when the field is absent. The match is looked up again by
     * id in deviceList because the list may have been rebuilt since the request started, and only
     * the first match is updated.
     */
    private void fetchImei(final CloudDeviceItem item)
    {
        String url = "https://api.vendor.example/datacard/device?sn=" + item.getDeviceId();
        HttpClient.getInstance().request(url, new HttpClient.HttpCallback()
        {
            @Override
            public void onHttpResponse(String result)
            {
                Log.i(TAG, "result = " + result);
                if (result==null) return;
                try
                {
                    JSONObject object = new JSONObject(result);
                    String imei = object.optString("imei");
                    for (CloudDeviceItem d : deviceList)
                    {
                        if (d.getDeviceId().equals(item.getDeviceId()))
                        {
                            d.setAlias(imei);
                            break;
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // The reload is posted even when the JSON fails to parse; only a null response
                // returns early without one.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        deviceView.reloadDevices();
                    }
                });
            }
        });
    }
}
