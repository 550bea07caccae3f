/*
 * Shows a driver-score web page for one device, switching among a progress bar, a no-score message
 * and a WebView. A serial number comes either from the cloud's current device, when the view
 * becomes visible, or from the device picked in the menu's bond dialog. loadDriverScore sends that
 * serial in request headers, reads data.url from the JSON reply, appends a terminalId query and
 * loads the page. Each outcome is posted as code 101, 102 or 103 to messageHandler, and only the
 * handler changes the three views' visibility.
 */
package com.car.control.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.car.cloud.CloudStorage;
import com.car.cloud.DeviceInfo;
import com.car.control.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverScoreView extends BaseCloudView {
    private static final String TAG = "CarSvc_DriverScoreView";

    private ProgressBar progressBar;
    private WebView webView;
    private TextView noScoreView;

    public DriverScoreView(Context context) {
        super(context);
        initViews();
    }

    public DriverScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DriverScoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Called by every constructor, so the three view fields are set before any message can reach
     * the handler. The layout is inflated with this view as root, which is why findViewById on
     * this view finds the children.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.driver_score_fragment, this);
        progressBar = (ProgressBar) findViewById(R.id.driver_score_progressbar);
        webView = (WebView) findViewById(R.id.driver_score_webview);
        noScoreView = (TextView) findViewById(R.id.no_driver_score);
    }

    /**
     * Codes 101, 102 and 103 show exactly one of spinner, no-score text or WebView and hide the
     * other two; any other code is ignored. The no-argument Handler binds to the Looper of the
     * thread that builds the view.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            int type = msg.what;
            if (type == 101) {
                progressBar.setVisibility(VISIBLE);
                noScoreView.setVisibility(GONE);
                webView.setVisibility(GONE);
            } else if (type == 102) {
                progressBar.setVisibility(GONE);
                noScoreView.setVisibility(VISIBLE);
                webView.setVisibility(GONE);
            } else if (type == 103) {
                progressBar.setVisibility(GONE);
                noScoreView.setVisibility(GONE);
                webView.setVisibility(VISIBLE);
            }
        }
    };

    @Override
    public void setVisibility(int visibility) {
        // Only a real change of visibility gets past here, so setting VISIBLE again on a visible
        // view does not fetch the score a second time.
        if (getVisibility() == visibility) {
            return;
        }
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            // Stays empty when there is no cloud or no current device, and an empty serial ends in
            // the no-score state.
            String sn = "";
            CloudStorage cloud = CloudConfig.getCloud();
            if (cloud != null) {
                DeviceInfo device = cloud.getCurrentDevice();
                if (device != null) {
                    sn = device.serialNumber;
                }
            }
            if (sn.equals("")) {
                // Removing a pending 102 before sending keeps at most one copy of it queued.
                messageHandler.removeMessages(102);
                messageHandler.sendEmptyMessage(102);
                return;
            }
            loadDriverScore(sn);
        }
    }

    private void loadDriverScore(String sn) {
        // The spinner is shown before the request starts, and every branch of the callback later
        // replaces it with 102 or 103.
        messageHandler.removeMessages(101);
        messageHandler.sendEmptyMessage(101);
        String url = "https://api.score.example/1.2/partner/links";
        Map<String, String> headers = new HashMap<>();
        headers.put("x-from", "rvm");
        headers.put("x-imei", sn);
        headers.put("x-brand", "YOUR_BRAND_ID");
        HttpClient.getInstance().request(url, headers, new HttpClient.HttpCallback() {
            @Override
            public void onHttpResponse(String result) {
                Log.i(TAG, "loadDriverScore:result = " + result);
                // A null or empty reply is treated as no score.
                if (result == null || result.isEmpty()) {
                    messageHandler.removeMessages(102);
                    messageHandler.sendEmptyMessage(102);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optJSONObject returns null rather than throwing when data is absent or not
                    // an object.
                    JSONObject jData = jsonObject.optJSONObject("data");
                    if (jData == null) {
                        messageHandler.removeMessages(102);
                        messageHandler.sendEmptyMessage(102);
                        return;
                    }
                    // optString yields an empty string for a missing key, so a reply without url
                    // also ends in the no-score state.
                    String dsUrl = jData.optString("url");
                    if (dsUrl.isEmpty()) {
                        messageHandler.removeMessages(102);
                        messageHandler.sendEmptyMessage(102);
                        return;
                    }
                    // For a data.url of P and serial SN1 the loaded address becomes
                    // P?terminalId=SN1.
                    dsUrl = dsUrl + "?terminalId=" + sn;
                    webView.loadUrl(dsUrl);
                    messageHandler.removeMessages(103);
                    messageHandler.sendEmptyMessage(103);
                } catch (JSONException e) {
                    e.printStackTrace();
                    messageHandler.removeMessages(102);
                    messageHandler.sendEmptyMessage(102);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        // Returning true makes the inflated menu show.
        inflater.inflate(R.menu.driver_score_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The device item lets the user load the score for any bonded device without changing the
        // cloud's current device. Other items return false so they stay unhandled here.
        if (item.getItemId() == R.id.driver_score_device) {
            DeviceDialogs.showBondDialog(getContext(), 0, new DeviceDialogs.BondCallback() {
                @Override
                public void onBondSelected(CloudDeviceItem bond) {
                    String sn = bond.getDeviceId();
                    if (sn.equals("")) {
                        messageHandler.removeMessages(102);
                        messageHandler.sendEmptyMessage(102);
                        return;
                    }
                    loadDriverScore(sn);
                }
            });
            return true;
        }
        return false;
    }
}
