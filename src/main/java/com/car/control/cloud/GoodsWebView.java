/*
 * Hosts a shop page in a WebView and exposes a JavaScript bridge named CarAssist, through which
 * the page reads device and account data, shows toasts and starts in-app payments. Becoming
 * visible or refresh() builds the page address from the cloud's current device, and the menu's
 * bond dialog switches to another device. Navigations are routed by scheme: https pages reload in
 * place with a Referer header, while payment and other schemes go to external activities. Payment
 * results come back as a broadcast that PayResultReceiver handles while the view is attached; a
 * failure is retried once after one second through messageHandler code 103.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.ClientCertRequest;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.cloud.CloudStorage;
import com.car.cloud.DeviceInfo;
import com.car.control.CarControlApplication;
import com.car.control.wxapi.WXManager;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsWebView extends BaseCloudView {
    private static final String TAG = "CA_GoodsWebView";

    private ProgressBar progressBar;
    private WebView webView;
    /**
     * If this contains iccid=%s it is used as a format string filled with the device's iccid, then
     * its imei; otherwise it is loaded unchanged. The value set here has no placeholder.
     */
    private String dataCardUrl = "https://shop.example/goods/datacard.html";
    /**
     * Scheme and host of the last https navigation outside the payment prefix, sent as Referer on
     * later https loads; it starts empty.
     */
    private String referer = "";
    /**
     * Re-armed by every pay() call and cleared by the first automatic retry, so each payment gets
     * at most one retry.
     */
    private boolean canRetryPay = true;
    /**
     * Last request sent by pay(), kept so code 103 can send the same request again.
     */
    private PayReq payReq;

    /**
     * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow, so results are
     * only handled while the view is in a window.
     */
    private PayResultReceiver payReceiver = new PayResultReceiver();

    public GoodsWebView(Context context) {
        super(context);
        initViews();
    }

    public GoodsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GoodsWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Puts one object into a JSONArray and cuts off the first and last characters, so "[{...}]"
     * becomes "{...}". Any exception, such as a missing cloud, device or account, happens before
     * the put and leaves the array as "[]", so the result is then an empty string.
     */
    private static String buildDeviceInfoJson() {
        JSONArray jsonArray = new JSONArray();
        try {
            DeviceInfo device = CloudConfig.getCloud().getCurrentDevice();
            CloudConfig.Account account = CloudConfig.getAccount();

            String appName = CarControlApplication.getInstance().getString(R.string.app_name);
            JSONObject object = new JSONObject();
            object.put("appid", "YOUR_WECHAT_APP_ID");
            object.put("app_name", appName);
            object.put("device_serial", device.serialNumber);
            object.put("device_nickname", device.nickname);
            object.put("user_unionid", account.unionId);
            object.put("user_nickname", account.nickname);
            object.put("user_class", appName + "VIP用户");
            object.put("user_headimage", account.imageUrl);
            jsonArray.put(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String result = jsonArray.toString();
        // strip the surrounding array brackets
        return result.substring(1, result.length()-1);
    }

    public class JsBridge {
        private Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public String getCloudInfo() {
            // Returns the device and account object as text, or an empty string when it could not
            // be built.
            String result = buildDeviceInfoJson();
            Log.d(TAG, "getDeviceInfo: " + result);
            return result;
        }

        @JavascriptInterface
        public void pay(String prePayJson) {
            Log.i(TAG, "pay: " + prePayJson);
            try {
                JSONObject prePay = new JSONObject(prePayJson);
                PayReq req = new PayReq();
                req.appId = prePay.optString("appid");
                req.partnerId = prePay.optString("partnerid");
                req.prepayId = prePay.optString("prepayid");
                req.nonceStr = prePay.optString("noncestr");
                req.timeStamp = prePay.optString("timestamp");
                req.packageValue = prePay.optString("package");
                req.sign = prePay.optString("sign");
                // The retry flag is re-armed and the request saved before sending, so a failed
                // result can resend this same request.
                canRetryPay = true;
                payReq = req;
                WXManager.getInstance().sendReq(req);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void ajax(String parameters) {
            // Only logs its argument.
            Log.i(TAG, "pay: " + parameters);
        }


        @JavascriptInterface
        public void showToast(String text) {
            // Uses the application context passed in from initViews.
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.webview_fragment, this);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        webView = (WebView)findViewById(R.id.webview);
        // Every navigation is routed through this client, and page start and finish drive the
        // spinner through messageHandler.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Both codes are removed before sending, so only the newest loading state is
                // queued.
                messageHandler.removeMessages(101);
                messageHandler.removeMessages(102);
                messageHandler.sendEmptyMessage(101);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                messageHandler.removeMessages(101);
                messageHandler.removeMessages(102);
                messageHandler.sendEmptyMessage(102);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.d(TAG, "onReceivedSslError: " + error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading:" + url);
                if (url.startsWith("https:")) {
                    if (!url.startsWith("https://wx.tenpay.com")) {
                        int spx = url.indexOf("//") + 2;
                        int epx = url.indexOf("/", spx);
                        if (epx < 0) {
                            epx = url.length();
                        }
                        referer = url.substring(0, epx);
                    }
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", referer);
                    view.loadUrl(url, extraHeaders);
                } else if (url.startsWith("alipays:") || url.startsWith("weixin://wap/pay?")) {
                    // Payment schemes are handed to an external app; if none can handle them, the
                    // error is only logged.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Log.e(TAG, "无支付app:" + e.toString());
                    }

                } else {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK lets the start succeed even when the view's context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "no app for " + url);
                    }
                }
                return true;
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                // ClientCertRequest exists only from API 21, so the request is cancelled only
                // there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    request.cancel();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.i(TAG, "onProgressChanged:newProgress = " + newProgress);
            }
        });
        // File access and database storage are off, DOM storage is on, the cache is skipped so
        // each load goes to the network, and JavaScript must be on for the bridge.
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(false); // 不允许访问文件数据
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(false);
        webSettings.setAppCacheEnabled(false);
        webSettings.setJavaScriptEnabled(true);
        // The bridge keeps the application context, not the view's context.
        JsBridge jsBridge = new JsBridge(getContext().getApplicationContext());
        webView.addJavascriptInterface(jsBridge, "CarAssist");
        com.car.control.WebViewHelper.setupWebView(webView, getContext().getApplicationContext(), "CarAssist");
    }

    /**
     * 101 shows and 102 hides the spinner; 103 resends the saved payReq as the delayed payment
     * retry.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            int type = msg.what;
            if (type == 101) {
                progressBar.setVisibility(VISIBLE);
            } else if (type == 102) {
                progressBar.setVisibility(GONE);
            } else if (type == 103) {
                WXManager.getInstance().sendReq(payReq);
            }
        }
    };

    private class PayResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "receive action=" + action);
            if (action.equals("action_carassist_pay_resp")) {
                // A missing errCode reads as -1 and takes the error path. 0 calls the page's
                // refresh() and -2 means the user cancelled.
                int errCode = intent.getIntExtra("errCode", -1);
                Log.d(TAG, "PAY_RESP_ERR_CODE=" + errCode);
                String errStr = "";
                String tips = "";
                if (errCode == 0) {
                    tips = "支付成功，页面自动刷新";
                    webView.loadUrl("javascript:refresh()");
                } else if (errCode == -2) {
                    tips = "支付被取消";
                } else {
                    errStr = intent.getStringExtra("errStr");
                    Log.i(TAG, "errStr: " + errStr);
                    // A present errStr gets ", " appended so it joins the toast and dialog text,
                    // and a missing one becomes empty.
                    if (errStr == null) {
                        errStr = "";
                    } else {
                        errStr += ", ";
                    }
                    // On the first failure this toasts, schedules code 103 one second later,
                    // clears the flag and returns without a dialog; a second failure falls through
                    // to the dialog.
                    if (canRetryPay) {
                        Log.d(TAG, "wxpay retry, prepayId: " + payReq.prepayId);
                        Toast.makeText(GoodsWebView.this.context, "支付遇到问题(" + errCode + ")，" + errStr + "自动重试...",
                                Toast.LENGTH_SHORT).show();
                        messageHandler.sendEmptyMessageDelayed(103, 1000);
                        canRetryPay = false;
                        return;
                    }
                    tips = "抱歉，支付出错(" + errCode + ")，" + errStr + "请您重新支付!";
                }
                // The dialog's single OK button only dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(GoodsWebView.this.getContext());
                builder.setTitle("微信支付");
                builder.setMessage(tips);
                builder.setPositiveButton(GoodsWebView.this.context.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Listens only for the pay-result action, and RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_carassist_pay_resp");
        getContext().registerReceiver(payReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(payReceiver);
    }

    @Override
    public void setVisibility(int visibility) {
        // Same guard as the driver-score view: only a change to VISIBLE triggers a load.
        if (getVisibility() == visibility) {
            return;
        }
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            // With no current device nothing is loaded, and the page keeps whatever it showed
            // before.
            DeviceInfo device = getDefaultDevice();
            if (device == null) {
                return;
            }
            loadDevice(device);
        }
    }

    /**
     * Returns null when there is no cloud or it has no current device.
     */
    private DeviceInfo getDefaultDevice() {
        CloudStorage cloud = CloudConfig.getCloud();
        DeviceInfo device = null;
        if (cloud != null) {
            device = cloud.getCurrentDevice();
        }
        return device;
    }

    /**
     * Loads the shop page for one device. When the template has iccid=%s and the device lacks an
     * iccid or imei, it asks CloudStorage to fetch device info and schedules a second load three
     * seconds later, but still loads at once with the values it has. For example, a template
     * "P?iccid=%s&imei=%s" with iccid A1 and imei B2 gives "P?iccid=A1&imei=B2".
     */
    private void loadDevice(final DeviceInfo device) {
        if (dataCardUrl.contains("iccid=%s")) {
            if (device.iccid.isEmpty() || device.imei.isEmpty()) {
                CloudStorage.fetchDeviceInfo(device.serialNumber);
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
                        String currentDeviceSn = sp.getString("currentDeviceSn", "");
                        // The stored values are only used if the stored serial matches this
                        // device; otherwise a toast is shown and nothing is reloaded.
                        if (device.serialNumber.equals(currentDeviceSn)) {
                            String iccid = sp.getString("currentDeviceIccid", "");
                            String imei = sp.getString("currentDeviceImei", "");
                            String newUrl = String.format(dataCardUrl, iccid, imei);
                            webView.loadUrl(newUrl);
                        } else {
                            Toast.makeText(context, "获取设备信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 3000);
            }
            String newUrl = String.format(dataCardUrl, device.iccid, device.imei);
            webView.loadUrl(newUrl);
        } else {
            // Without the placeholder the page does not depend on the device, so the template is
            // loaded as is.
            webView.loadUrl(dataCardUrl);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        // Reuses the driver-score menu, so the same device item appears here.
        inflater.inflate(R.menu.driver_score_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A stored recharge_addr_ entry for the picked device wins, if DataCardManager has an
        // instance. Otherwise, with the placeholder, the first cloud device whose serial matches
        // is loaded, and nothing happens when none matches. Without the placeholder the page's
        // onDeviceInfoChanged gets buildDeviceInfoJson's object, which is built from the cloud's
        // current device.
        if (item.getItemId() == R.id.driver_score_device) {
            DeviceDialogs.showBondDialog(getContext(), 0, new DeviceDialogs.BondCallback() {
                @Override
                public void onBondSelected(CloudDeviceItem bond) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
                    String newUrl = sp.getString("recharge_addr_" + bond.getDeviceId(), "");
                    if (!newUrl.isEmpty() && DataCardManager.getInstance() != null) {
                        DataCardManager.getInstance().jumpToAddress(newUrl, null);
                    } else {
                        if (dataCardUrl.contains("iccid=%s")) {
                            CloudStorage cloud = CloudConfig.getCloud();
                            DeviceInfo device;
                            if (cloud != null) {
                                for(DeviceInfo d : cloud.getDevices()) {
                                    if (d.serialNumber.equals(bond.getDeviceId())) {
                                        device = d;
                                        loadDevice(device);
                                        break;
                                    }
                                }
                            }
                        } else {
                            // If buildDeviceInfoJson returns an empty string, this becomes a call
                            // to onDeviceInfoChanged() with no argument.
                            webView.loadUrl("javascript:onDeviceInfoChanged(" + buildDeviceInfoJson() + ")");
                        }
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Does nothing.
     */
    public void reset() {

    }

    /**
     * Unlike setVisibility, this reloads even when the view is already visible, and does nothing
     * while it is hidden or there is no current device.
     */
    public void refresh() {
        if (getVisibility() == VISIBLE) {
            DeviceInfo device = getDefaultDevice();
            if (device == null) {
                return;
            }
            loadDevice(device);
        }
    }
}
