/*
 * Checks a device's data card over HTTP and, from the reply, shows a real-name, recharge or
 * activation dialog whose OK button opens a web page or a WeChat mini program. init creates the
 * single instance and getInstance returns it. checkDataUsageDelayed queues a message on the
 * handler, and each handled message runs a query and re-queues itself an hour later until release
 * removes it. DataCardResponseHandler parses the reply, saves the recharge address to preferences
 * and picks the dialog, while the confirm listeners post back onto the same handler to call
 * jumpToAddress.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.cloud.CloudStorage;
import com.car.cloud.DeviceInfo;
import com.car.control.CarControlApplication;
import com.car.control.util.HttpClient;
import com.car.control.util.NetworkUtil;
import com.car.control.wxapi.WXManager;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import org.json.JSONObject;

public class DataCardManager {
    public static final int MSG_CHECK_DATA_CARD = 200;
    private static final String TAG = "DataCardManager";
    /**
     * Package-visible so the confirm listeners can post onto it. A Handler built with no arguments
     * is bound to the looper of the thread that constructs the manager.
     */
    Handler handler;
    private JSONObject lastResponse;
    /**
     * Wall-clock millis of the last query sent. It stays 0 until the first query, so before then
     * getTimeSinceLastQuery returns the whole current time.
     */
    private long lastQueryTime;
    private Context context;
    private Dialog dataUsageDialog;
    private Dialog realNameDialog;
    private AlertDialog.Builder dataUsageDialogBuilder;
    private AlertDialog.Builder realNameDialogBuilder;
    private static DataCardManager instance;

    /**
     * Called by the confirm runnables when OK is pressed with an empty address; it may be null.
     */
    DataCardListener listener;

    /**
     * Drops the context, the singleton and the listener, and cancels any queued check, which ends
     * the hourly loop. getInstance returns null afterwards until init runs again.
     */
    public void release() {
        Log.d(TAG, "release: ");
        this.context = null;
        instance = null;
        this.listener = null;
        this.handler.removeMessages(MSG_CHECK_DATA_CARD);
    }

    private DataCardManager(Context context) {
        this.lastQueryTime = 0;
        // Each check message queries the device id carried in msg.obj, clears any other pending
        // check, and queues the next one 3,600,000 ms (one hour) later, so one check stays
        // pending.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 200) {
                    String deviceId = (String) msg.obj;
                    Log.d(DataCardManager.TAG, "MSG_CHECK_DATA_CARD:" + deviceId);
                    DataCardManager.getInstance().queryDataUsage(deviceId);
                    DataCardManager.this.handler.removeMessages(200);
                    DataCardManager.this.handler.sendMessageDelayed(DataCardManager.this.handler.obtainMessage(200, deviceId), 3600000);
                }

            }
        };
        this.context = context;
    }

    public static DataCardManager getInstance() {
        return instance;
    }

    /**
     * Returns null, with a log line, when either the cloud storage or its current device is
     * missing.
     */
    private DeviceInfo getDefaultDevice() {
        CloudStorage storage = CloudConfig.getCloud();
        if (storage == null) {
            Log.d(TAG, "CloudStorage is null");
            return null;
        }
        DeviceInfo defaultDevice = storage.getCurrentDevice();
        if (defaultDevice == null) {
            Log.d(TAG, "DefaultDevice is null");
            return null;
        }
        return defaultDevice;
    }

    /**
     * Each call builds a new instance and replaces the earlier singleton without releasing it. The
     * new handler binds to the calling thread's looper.
     */
    public static void init(Context context) {
        Log.d(TAG, "create");
        instance = new DataCardManager(context);
    }

    /**
     * Replaces any queued check with one for deviceID after delayMillis. A null or empty id makes
     * the query fall back to the current cloud device.
     */
    public void checkDataUsageDelayed(int delayMillis, String deviceID) {
        Log.d(TAG, "checkDataUsageDelayed: delayMs=" + delayMillis + ", deviceID=" + deviceID);
        handler.removeMessages(MSG_CHECK_DATA_CARD);
        Message msg = this.handler.obtainMessage(MSG_CHECK_DATA_CARD, deviceID);
        handler.sendMessageDelayed(msg, delayMillis);
    }

    private void queryDataUsage(String deviceID) {
        // A null or empty id is replaced by the current device's serial number, and the query is
        // skipped when there is no current device.
        if (deviceID == null || deviceID.isEmpty()) {
            DeviceInfo defaultDevice = getDefaultDevice();
            if (defaultDevice == null) {
                return;
            }
            deviceID = defaultDevice.serialNumber;
        }
        String api_addr = "https://api.vendor.example/datacard/query?device_id=";
        String url = api_addr + deviceID;
        Log.d(TAG, "checkDataUsage: " + url);
        // The time is stamped when the request is sent rather than when the reply arrives, so the
        // elapsed time counts from the request.
        this.lastQueryTime = System.currentTimeMillis();
        // The response handler keeps the resolved id, so the reply's messages and preference keys
        // name the device that was actually queried.
        HttpClient.getInstance().get(url, new DataCardResponseHandler(deviceID));
    }

    /**
     * First dismisses a dialog still on screen, then shows a new one from a builder that is reused
     * across calls. The cancel button and the builder's context come from the first call; the
     * title, message and OK target are refreshed on each call.
     */
    private void showDataUsageDialog(String header, String body, String address) {
        if (this.dataUsageDialog != null && this.dataUsageDialog.isShowing()) {
            this.dataUsageDialog.dismiss();
        }
        if (this.dataUsageDialogBuilder == null) {
            this.dataUsageDialogBuilder = new AlertDialog.Builder(this.context);
            this.dataUsageDialogBuilder.setTitle(header);
            this.dataUsageDialogBuilder.setMessage(body);
            this.dataUsageDialogBuilder.setPositiveButton(this.context.getString(R.string.ok),
                    new ConfirmClickListener(this, address));
            dataUsageDialogBuilder.setNeutralButton(this.context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            this.dataUsageDialogBuilder.setTitle(header);
            this.dataUsageDialogBuilder.setMessage(body);
            this.dataUsageDialogBuilder.setPositiveButton(this.context.getString(R.string.ok),
                    new ConfirmClickListener(this, address));
        }
        this.dataUsageDialog = this.dataUsageDialogBuilder.create();
        this.dataUsageDialog.show();
    }

    /**
     * Builds a new dialog on the given context each call, with only an OK button.
     * setCancelable(false) stops back presses and outside taps from closing it, so OK is the way
     * out.
     */
    private void showRealNameDialog(String header, String body, String address, Context context) {
        if (this.realNameDialog != null && this.realNameDialog.isShowing()) {
            this.realNameDialog.dismiss();
        }
        this.realNameDialogBuilder = new AlertDialog.Builder(context);
        this.realNameDialogBuilder.setTitle(header);
        this.realNameDialogBuilder.setMessage(body);
        this.realNameDialogBuilder.setPositiveButton(context.getString(R.string.ok),
                new ContextConfirmClickListener(this, address, context));
        this.realNameDialogBuilder.setMessage(body);
        this.realNameDialog = this.realNameDialogBuilder.create();
        this.realNameDialog.show();
        this.realNameDialog.setCancelable(false);
    }

    /**
     * Uses the given context, or the stored one when it is null. Addresses starting with http open
     * through an ACTION_VIEW intent, and wechat: addresses launch a mini program in release mode.
     * Any other prefix does nothing. Any exception, such as no activity to handle the intent, is
     * only logged.
     */
    public void jumpToAddress(String address, Context context) {
        if (context == null) context = this.context;
        try {
            if (address.startsWith("http")) {
                Log.d(TAG, "openURL: " + address);
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(address));
                context.startActivity(intent);
            } else if (address.startsWith("wechat:")) {
                String username;
                String path = "";
                // After the 7-character wechat: prefix, the user name runs up to the first slash
                // and the rest is the page path. For wechat:abc/pages/x the slash is at index 10,
                // giving user abc and path pages/x.
                int index = address.indexOf("/");
                if (index > 0) {
                    username = address.substring(7, index);
                    path = address.substring(index + 1);
                } else {
                    username = address.substring(7);
                }
                Log.d(TAG, "openWechat: " + username + " with path " + path);

                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = username;
                if (!path.isEmpty()) req.path = path;
                /*可选打开 开发版，体验版和正式版*/
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                WXManager.getInstance().sendReq(req);
            }
        } catch (Exception e) {
            Log.e(TAG, "jump2Addr(" + address + ") error");
        }
    }

    public long getTimeSinceLastQuery() {
        return System.currentTimeMillis() - this.lastQueryTime;
    }

    public void setListener(DataCardListener listener) {
        this.listener = listener;
    }

    public interface DataCardListener {
        public void onFinished();
    }

    /**
     * Parses a data card reply and decides which dialog to show, if any. The three-argument form
     * lets a caller supply the dialog context and a phone number that overrides the one taken from
     * the account.
     */
    public class DataCardResponseHandler implements HttpClient.HttpCallback {
        private String deviceId;
        private String phone;
        private Context context;

        DataCardResponseHandler(String deviceId) {
            this.context = null;
            this.phone = null;
            this.deviceId = deviceId;
        }

        DataCardResponseHandler(String deviceId, Context context, String phone) {
            this.context = null;
            this.phone = null;
            this.deviceId = deviceId;
            this.context = context;
            this.phone = phone;
        }

        @Override
        public void onHttpResponse(String result) {
            Log.i("DataCardManager", "result = " + result);
            boolean inActivateProcess = false;

            if (context == null) context = DataCardManager.this.context;

            // An empty reply counts as a failed query. The toast appears only while the network is
            // up, so failures while offline stay silent.
            if (result == null || result.length() == 0) {
                if (NetworkUtil.isNetworkAvailable(context)) {
                    Toast.makeText(context, "流量卡查询失败！", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            try {
                JSONObject resp = new JSONObject(result);
                // optInt returns 0 for a missing ret, so a reply without that field is treated as
                // a success.
                int error_code = resp.optInt("ret");
                if (error_code != 0) {
                    Log.e("DataCardManager", "error_code:" + error_code + ", error_message:" + resp.optString("err"));
                    if (NetworkUtil.isNetworkAvailable(context)) {
                        Toast.makeText(context, "流量卡查询失败！", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                String cardNum = resp.optString("card_num");
                // With no card number there is nothing to report, so the method stops before
                // saving anything.
                if (cardNum.isEmpty()) return;

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
                // Saves the plain recharge address under recharge_addr_ plus the device id, even
                // when no dialog follows. A version with a phone number may overwrite it below.
                sp.edit().putString("recharge_addr_" + deviceId, resp.optString("recharge_addr")).apply();

                String msg_header = "";
                String msg_body = "";
                String addr = "";

                // The real-name flag takes priority over the usage and activation checks. Without
                // a real-name address the header stays empty and no dialog shows, but the reply is
                // still stored as lastResponse.
                if (resp.optInt("notify_real_name") != 0) {
                    String realNameAddr = resp.optString("real_name_addr");
                    if (!realNameAddr.isEmpty()) {
                        msg_header = "实名认证";
                        msg_body = "依据相关法律法规，您的车载设备(" + deviceId + ")数据流量卡(ICCID:" + cardNum + ")必须进行实名认证，";
                        msg_body += "否则将依法停止通信服务。";
                        msg_body += "请点击‘确定’按钮进入实名认证流程。";
                        addr = realNameAddr;
                    }
                } else {
                    // A missing activation date counts as pending activation only while the
                    // network is up.
                    if (NetworkUtil.isNetworkAvailable(context) && resp.optString("activated_date").isEmpty()) {
                        inActivateProcess = true;
                    }
                    int notifyUsageLimit = resp.optInt("notify_usage_limit");
                    // With neither a usage flag nor pending activation, the method returns before
                    // lastResponse is updated.
                    if (notifyUsageLimit != 0 || inActivateProcess) {
                        addr = resp.optString("recharge_addr");
                        if (!addr.isEmpty()) {
                            if (NetworkUtil.isNetworkAvailable(context)) {
                                // Takes the phone number from the account's union id only when it
                                // splits on colons into exactly two parts, so x:y gives y. A phone
                                // passed to the constructor overrides it. The result is appended
                                // as &phone= and saved over the stored address.
                                String[] unionParts = CloudConfig.getAccount().unionId.split(":");
                                String phone_num = "";
                                if (unionParts.length == 2) phone_num = unionParts[1];
                                if (this.phone != null) phone_num = this.phone;
                                if (!phone_num.isEmpty()) {
                                    addr = addr + "&phone=" + phone_num;
                                }
                                Log.d(TAG, "onHttpResponse: new str:" + addr);
                                sp.edit().putString("recharge_addr_" + deviceId, addr).apply();
                            }
                            msg_header = "流量充值";
                            msg_body = "您的车载设备(" + deviceId + ")数据卡(ICCID:" + cardNum + ")";
                            // Flag 2 means the data is used up and 3 means the service is about to
                            // expire. Failing those, pending activation asks for activation, and
                            // any other nonzero flag, such as 1, reads as nearly used up.
                            if (notifyUsageLimit == 2) {
                                msg_body += "流量已经耗尽，";
                            } else if (notifyUsageLimit == 3) {
                                msg_body += "流量卡服务即将到期，";
                            } else if (inActivateProcess) {
                                msg_body += "需要激活，";
                            } else {
                                msg_body += "流量即将耗尽，";
                            }
                            msg_body += "请及时充值。";
                        }
                    } else {
                        return;
                    }
                }

                /* copy the ICCID for a wechat mini program opened without a path */
                if (!addr.isEmpty() && addr.startsWith("wechat:") && !addr.contains("/")) {
                    ClipboardManager cm = (ClipboardManager) CarControlApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("Label", cardNum);
                    cm.setPrimaryClip(mClipData);
                    msg_body += "\n提示：流量卡ICCID已经复制到剪贴板, 可在微信小程序直接粘贴使用。";
                }

                /* now pop out a message dialog */
                if (!msg_header.isEmpty() && !msg_body.isEmpty()) {
                    // Pending activation uses the non-cancelable dialog on the handler's context.
                    // Real-name and usage notices use the reused data-usage dialog, because
                    // inActivateProcess is set only in the usage branch.
                    if (inActivateProcess) {
                        DataCardManager.this.showRealNameDialog(msg_header, msg_body, addr, context);
                    } else {
                        DataCardManager.this.showDataUsageDialog(msg_header, msg_body, addr);
                    }
                }

                DataCardManager.this.lastResponse = resp;

            } catch (Exception e) {
                e.fillInStackTrace();
                Log.e("DataCardManager", "Exception:" + e);
            }
        }
    }
}
