/*
 * Shows the account's bound devices in a list and lets the user make one of them the current cloud
 * device; it also offers a serial field, a QR scan button and a help link for binding new devices.
 * Binding goes through bindDevice, which checks the serial locally and then sends a bond request
 * over the cloud WebSocket, reporting the server's ret code as a toast or dialog. When a network
 * is available, a scanned IMEI is first resolved to a serial by an HTTP lookup, and the data card
 * status is checked a second later. The adapter is created only in setDeviceItemList, so that call
 * must come before anything that refreshes or clicks the list.
 */
package com.car.control.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.cloud.CloudStorage;
import com.car.cloud.DeviceInfo;
import com.car.cloud.WebSocketUtil;
import com.car.control.dvr.CameraManager;
import com.car.control.qrcode.MipcaActivityCapture;
import com.car.control.util.HttpClient;
import com.car.control.util.NetworkListener;
import com.car.control.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceView extends BaseCloudView {
   private ListView deviceListView;
   private EditText serialEdit;
   private View addDeviceButton;
   private ImageView sampleToggle;
   private View scanButton;
   private View noBondTip;

   private DeviceListAdapter adapter;

   /**
    * This list is also handed to the adapter; containsDevice and setVisibility check bound serials
    * against it.
    */
   private List<CloudDeviceItem> deviceItems = new ArrayList<>();
   private NetworkListener.ServerInfo currentServer;

   /**
    * Used only to delay the data card check.
    */
   private Handler handler = new Handler();

   public DeviceView(Context context) {
      super(context);
      initViews();
   }

   public DeviceView(Context context, AttributeSet attrs) {
      super(context, attrs);
      initViews();
   }

   public DeviceView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      initViews();
   }

   private void initViews() {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      inflater.inflate(R.layout.device_fragment, this);
      deviceListView = (ListView) findViewById(R.id.device_list);
      deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DeviceDialogs.bondMode = true;
            CloudDeviceItem item = (CloudDeviceItem)adapter.getItem(position);
            CloudStorage cs = CloudConfig.getCloud();
            if (cs != null) {
               // Looks up the DeviceInfo whose serial matches the tapped item; when none matches,
               // the current device is left alone, but the highlight still moves.
               for (DeviceInfo info : cs.getDevices()) {
                  if (info.serialNumber.equals(item.getDeviceId())) {
                     cs.setCurrentDevice(info);
                     break;
                  }
               }
            }
            adapter.setSelectedDeviceId(item.getDeviceId());
            adapter.notifyDataSetChanged();
         }

      });

      serialEdit = (EditText)findViewById(R.id.device_adit);
      serialEdit.addTextChangedListener(new TextWatcher() {

         @Override
         public void afterTextChanged(Editable s) {
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text restores the hint; otherwise the hint is cleared and the text is forced
            // to upper case.
            if ("".equals(s.toString())) {
               serialEdit.setHint(R.string.hint_serial);
            } else {
               serialEdit.setHint("");
               // Detaching the watcher around setText stops this callback from firing again on its
               // own change, which would otherwise recurse.
               serialEdit.removeTextChangedListener(this);
               // The caret is saved before setText and restored after it: typing "a" after "AB"
               // gives "ABA" with the caret still at 3.
               int position = serialEdit.getSelectionStart();
               serialEdit.setText(s.toString().toUpperCase(Locale.US));
               serialEdit.setSelection(position);
               serialEdit.addTextChangedListener(this);
            }
         }
      });

      addDeviceButton = findViewById(R.id.add_device);
      addDeviceButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            if (CameraManager.getInstance() != null) {
               CameraManager.getInstance().showAddDevice(true);
            }
         }
      });

      scanButton = findViewById(R.id.scan);
      // Starts the QR scanner with request code 1, so the result goes to the hosting Activity's
      // onActivityResult; the cast requires this view's context to be an Activity.
      scanButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // Run scan action
            Intent intent = new Intent(getContext(), MipcaActivityCapture.class);
            ((Activity)getContext()).startActivityForResult(intent, 1);
         }
      });

      sampleToggle = (ImageView)findViewById(R.id.more_show_qrcode_sample);
      sampleToggle.setOnClickListener(new OnClickListener() {

         @Override
         public void onClick(View v) {
            // Toggles the QR sample panel and swaps the arrow image to match its new state.
            if (findViewById(R.id.qrcode_sample).getVisibility() == View.GONE) {
               sampleToggle.setImageResource(R.drawable.calendar_month_top);
               findViewById(R.id.qrcode_sample).setVisibility(View.VISIBLE);
            } else {
               sampleToggle.setImageResource(R.drawable.calendar_month_bottom);
               findViewById(R.id.qrcode_sample).setVisibility(View.GONE);
            }
         }
      });

      noBondTip = findViewById(R.id.no_bond_device_tip);
      noBondTip.setOnClickListener(new OnClickListener() {

         @Override
         public void onClick(View v) {
            getContext().startActivity(new Intent(getContext(), FAQsActivity.class));
         }
      });
   }

   @Override
   public boolean onCreateMenu(MenuInflater inflater, Menu menu) {
      inflater.inflate(R.menu.device_menu, menu);
      return true;
   }

   @Override
   public boolean onMenuItemSelected(MenuItem item) {
      return false;
   }

   private void updateView() {
      CloudStorage cs = CloudConfig.getCloud();
      String serialNo = "";
      if (cs != null) {
         DeviceInfo device = cs.getCurrentDevice();
         if (device != null) {
            serialNo = device.serialNumber;
         }
      }

      // The no-device tip is visible exactly when the adapter is empty.
      if (adapter.getCount() == 0) {
         noBondTip.setVisibility(View.VISIBLE);
      } else {
         noBondTip.setVisibility(View.GONE);
      }

      // Highlights the current cloud device, or nothing when there is no cloud storage or no
      // current device, because the id is then empty.
      adapter.setSelectedDeviceId(serialNo);
      adapter.notifyDataSetChanged();
   }

   public void hideSampleButton() {
      sampleToggle.setVisibility(GONE);
   }

   public void refreshAdapter() {
      adapter.notifyDataSetChanged();
   }

   public void reloadDevices() {
      updateView();
   }

   /**
    * Checks run in this order: empty serial, signed-out account, serial already in the list. The
    * first failure shows a toast and returns before any request is sent.
    */
   void bindDevice(String serial) {
      if (serial.equals("")) {
         Toast.makeText(getContext(), getContext().getString(R.string.setting_bond_device_noserial),
               Toast.LENGTH_SHORT).show();
         return;
      }
      if (!CloudConfig.getAccount().isSignedIn()) {
         Toast.makeText(getContext(), getContext().getString(R.string.msg_operation_need_login),
               Toast.LENGTH_SHORT).show();
         return;
      }
      if (containsDevice(serial)) {
         Log.d("DeviceView", "doRequestBind: alreadBond str=" + serial);
         Toast.makeText(getContext(), getContext().getString(R.string.already_bond),
               Toast.LENGTH_SHORT).show();
         return;
      }

      Toast.makeText(getContext(),
            getContext().getString(R.string.setting_bond_device_request),
            Toast.LENGTH_SHORT).show();
      WebSocketUtil.getInstance().requestBond(serial, "", new WebSocketUtil.ReplyHandler() {

         @Override
         public void onReply(int code, JSONObject jo, byte[] data) {
            // A reply code other than OK shows nothing. A null body, or a body without ret, leaves
            // errCode at -1, which is reported as a network error.
            if (code == WebSocketUtil.OK) {
               int errCode = -1;
               if (jo != null) {
                  errCode = jo.optInt("ret", -1);
                  // Only ret 0 counts as success; it clears the serial field and returns.
                  if (errCode == 0) {
                     Toast.makeText(getContext(),
                           getContext().getString(R.string.setting_bond_device_sended),
                           Toast.LENGTH_SHORT).show();
                     serialEdit.setText("");
                     return;
                  }
               }
               // Codes 5 and 8 have their own toasts and 7 opens an offline dialog; any other code
               // is appended to the generic error text, so ret 12 shows that text followed by 12.
               if (errCode == 5) {
                  Toast.makeText(getContext(),
                        getContext().getString(R.string.setting_bond_device_nodevice),
                        Toast.LENGTH_SHORT).show();
               } else if (errCode == 7) {
                  AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                  builder.setTitle(R.string.device_offline_title);
                  builder.setMessage(R.string.device_offline);

                  builder.setPositiveButton(R.string.ok, null);

                  builder.create().show();
               } else if (errCode == -1) {
                  Toast.makeText(getContext(),
                        getContext().getString(R.string.setting_bond_device_neterror),
                        Toast.LENGTH_SHORT).show();
               } else if (errCode == 8) {
                  Toast.makeText(getContext(),
                        getContext().getString(R.string.already_bond),
                        Toast.LENGTH_SHORT).show();
               } else {
                  Toast.makeText(getContext(),
                        getContext().getString(R.string.setting_bond_device_errcode) + errCode,
                        Toast.LENGTH_SHORT).show();
               }
            }
         }
      });
   }

   /**
    * Linear, case-sensitive search of the bound list; serials typed into the field are already
    * upper case.
    */
   private boolean containsDevice(String str) {
      for(CloudDeviceItem item : deviceItems) {
         if (item.getDeviceId().equals(str)) {
            return true;
         }
      }
      return false;
   }

   /**
    * With a network, the IMEI is resolved to a serial over HTTP and only that serial is bound.
    * Without one, the scanned value itself is passed to bindDevice as the serial.
    */
   public void setScanResult(final String imei) {
      if (NetworkUtil.isNetworkAvailable(getContext())) {
         final String url = "https://api.cloudserver.example/datacard/device?imei=" + imei;
         HttpClient.getInstance().get(url, new HttpClient.HttpCallback() {
            @Override
            public void onHttpResponse(String jsonString) {
               Log.i("DeviceView", url + ", result = " + jsonString);
               // A null response gives no feedback at all, while unparsable JSON or a missing sn
               // falls through to the IMEI error toast.
               if (jsonString == null) {
                  return;
               }

               String serialNo = "";
               try {
                  JSONObject json = new JSONObject(jsonString);
                  serialNo = json.optString("sn");
               } catch (JSONException e) {
                  e.printStackTrace();
               }

               if (serialNo.isEmpty()) {
                  Toast.makeText(getContext(), getContext().getString(R.string.imei_error) + "(" + imei + ")", Toast.LENGTH_LONG).show();
               } else {
                  // Binding and the data card check both use the resolved serial; the check itself
                  // waits a second before querying.
                  bindDevice(serialNo);
                  checkDataCard(imei, serialNo);
               }
            }
         });
         // Shown right after the lookup is requested, not when its reply arrives.
         Toast.makeText(getContext(), "正在查询记录仪流量卡状态，请稍等...", Toast.LENGTH_SHORT).show();
      } else {
         bindDevice(imei);
      }
   }

   private void checkDataCard(final String imei, final String serialNo) {
      // Runs after 1000 ms on this view's handler and is skipped when DataCardManager has no
      // instance. DataCardResponseHandler is an inner class, so it is created through the manager
      // instance.
      handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            if (DataCardManager.getInstance() != null) {
               DataCardManager dataCardManager = DataCardManager.getInstance();
               DataCardManager.DataCardResponseHandler dataCardHandler = dataCardManager.new DataCardResponseHandler(serialNo, getContext(), null);
               String bindUrl = "https://api.cloudserver.example/datacard/query?imei=" + imei;
               Log.d("DeviceView", "onActivityResult: check data card url="+bindUrl);
               HttpClient.getInstance().get(bindUrl, dataCardHandler);
            }
         }
      }, 1000);
   }

   @Override
   public void setVisibility(int visibility) {
      // Returning on an unchanged value means the refresh below runs only on a real transition to
      // VISIBLE.
      if (getVisibility() == visibility) {
         return;
      }

      super.setVisibility(visibility);

      if (visibility == VISIBLE) {
         currentServer = CameraManager.getCurrentServer();
         if (currentServer == null) {
            Log.d("DeviceView", "no current server detected,return");
         } else {
            Log.d("DeviceView", "Current server serialNo:"+currentServer.serialNumber);
            // If the connected camera's serial is not yet bound, it is pre-filled into the serial
            // field: current serial ABC with a bound list of [XYZ] puts ABC in the field, while
            // [ABC] leaves the field as it is.
            boolean hit = false;
            for (int i = 0; i < deviceItems.size(); ++i) {
               if (currentServer.serialNumber.equals(deviceItems.get(i).getDeviceId())) {
                  hit = true;
               }
            }
            if (!hit) {
               serialEdit.setText(currentServer.serialNumber);
            }
         }
         updateView();
      }
   }


   /**
    * Replaces the list and builds a new adapter on each call, then refreshes the selection and the
    * no-device tip.
    */
   public void setDeviceItemList(List<CloudDeviceItem> deviceItems) {
      this.deviceItems = deviceItems;
      adapter = new DeviceListAdapter(getContext(), this.deviceItems);
      deviceListView.setAdapter(adapter);
      updateView();
   }
}
