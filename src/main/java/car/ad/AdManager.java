/*
 * Keeps a list of ads fetched from a remote service, caches each ad's media file on disk and
 * reports plays back to the service. The constructor loads the stored ads, prunes expired or
 * used-up ones, queues missing downloads and requests a fresh list. Network requests run on a
 * background HandlerThread via workHandler, and results return as messages to handler, which
 * replaces and stores the list, prunes it again and notifies listeners. handler also re-arms
 * timers to send queued reports every half hour and refetch ads every four hours, and plays that
 * fail to send stay queued for retry.
 */
package car.ad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.car.cloud.CloudStorage;
import com.car.cloud.DeviceInfo;
import com.car.control.cloud.CloudConfig;

public class AdManager implements AdDownloadTask.DownloadListener {
    /**
     * Set by init; getInstance returns null until init has run, and a second init replaces it with
     * a new manager and a new work thread.
     */
    private static AdManager instance;
    public static String adCommand = "";
    private Context context;
    private HandlerThread workThread;
    private Handler workHandler;
    private AdConfig config;
    private AdStorage storage;
    /**
     * The in-memory ad list; handler replaces its contents on refresh and cleanUpItems removes
     * entries from it.
     */
    private List<AdItem> items = new ArrayList<>();
    /**
     * Guarded by its own monitor because addListener and the callback loop can run on different
     * threads.
     */
    private List<AdsChangedListener> listeners = new ArrayList<>();

    public static void init(Context context, AdConfig config) {
        AdManager.instance = new AdManager(context, config);
    }

    public static AdManager getInstance() {
        return instance;
    }

    public interface AdsChangedListener {
        void onAdsChanged();
    }

    private AdManager(Context context, AdConfig config) {
        this.context = context;
        this.config = config;
        workThread = new HandlerThread("ad work");
        workThread.start();
        // getLooper needs the thread started on the line above; for a thread that is not alive it
        // returns null.
        workHandler = new Handler(workThread.getLooper());
        storage = new AdStorage(this.context);
        items = storage.getAds();
        // cleanUpItems may post downloads, so workHandler has to exist before this runs.
        cleanUpItems();
        requestAds();
        handler.sendEmptyMessageDelayed(MSG_REPORT_PENDING_RECORDS, HALF_HOUR);
        handler.sendEmptyMessageDelayed(MSG_REQUEST_ADS_FROM_SERVER, FOUR_HOURS);
    }

    /**
     * Walks items, removing each ad whose expireTime is before now or whose stored play count has
     * reached singlePlayCount, and deleting its row and cached file. Ads that stay but have no
     * file yet get a download queued. Example: singlePlayCount 3 and a stored counter of "3"
     * removes the ad even if it has not expired; singlePlayCount 0 turns the limit off.
     */
    private void cleanUpItems() {
        long now = config.getCurrentTime();
        Iterator<AdItem> itemIterator = items.iterator();
        while (itemIterator.hasNext()) {
            AdItem adItem = itemIterator.next();
            boolean needDelete = adItem.expireTime < now;
            // The counter is keyed by client id, so with no client (id 0) only expiry is checked.
            if (adItem.singlePlayCount > 0 && config.getClientId() != 0) {
                String countKey = playCountKey(adItem.adId);
                String value = storage.getMiscValue(countKey);
                // A missing counter means the ad has never been played under this client.
                int count = value == null ? 0 : Integer.parseInt(value);
                // once the play limit is reached the ad goes, expired or not
                if (count >= adItem.singlePlayCount) {
                    needDelete = true;
                }
            }
            if (needDelete) {
                itemIterator.remove();
                storage.deleteAd(adItem);
                if (isAdFileCached(adItem)) {
                    new File(adItem.filePath).delete();
                }
            } else {
                if (!isAdFileCached(adItem)) {
                    downloadAd(adItem);
                }
            }
        }
    }

    /**
     * Queues the download on the work thread, with this manager passed as the task's
     * DownloadListener.
     */
    private void downloadAd(AdItem adItem) {
        AdDownloadTask downloadTask = new AdDownloadTask(adItem.filePath, adItem.adUrl, this);
        workHandler.post(downloadTask);
    }

    /**
     * Runs the fetch on the work thread and hands a non-null result to handler as MSG_REFRESH_ADS;
     * on null the current list is kept.
     */
    private void requestAds() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                List<AdItem> adItems = fetchAdsFromServer();
                if (adItems != null) {
                    Message msg = handler.obtainMessage(MSG_REFRESH_ADS, adItems);
                    handler.sendMessage(msg);
                }
            }
        });
    }

    public void refresh() {
        requestAds();
    }

    /**
     * Sends queued reports first, then builds the query from model, app version, current device
     * serial, city, client id and token and parses the reply. Returns an empty list, which clears
     * every ad on refresh, when client id is 0, model or token is null, or either CloudConfig
     * account check is true. Returns null on an empty reply, a non-zero ret or bad JSON, and then
     * schedules a retry in ten minutes.
     */
    private List<AdItem> fetchAdsFromServer() {
        reportPendingRecords();
        long clientId = config.getClientId();
        String model = config.getModel();
        String token = config.getToken();
        if (clientId != 0 && model != null && token != null) {
            String result;
            int errcode;
            String errmsg;
            if (CloudConfig.getAccount().hasFeature() || CloudConfig.getAccount().isMapTrackEnabled()) {
                return new ArrayList<>();
            }
            String version = getAppVersion();
            String currentDevice = getCurrentDevice();
            String city = config.getCity();
            StringBuilder builder = new StringBuilder();
            String server = URL_GET;
            builder.append("model=" + Uri.encode(model) + "&");
            builder.append("version=" + Uri.encode(version) + "&");
            // Device and city are sent only when non-empty; getCurrentDevice yields "" when none
            // is known.
            if (currentDevice != null && !currentDevice.isEmpty()) {
                builder.append("currentdevice=" + Uri.encode(currentDevice) + "&");
            }
            if (city != null && !city.isEmpty()) {
                builder.append("city=" + Uri.encode(city) + "&");
            }
            builder.append("clientid=" + clientId + "&");
            // the token is kept out of the log
            String logServer = server + builder.toString() + "token=***";
            builder.append("token=" + Uri.encode(token));
            server += builder.toString();
            Log.i(TAG, "startCheckADServer:server = " + logServer);
            result = fetchUrl(server);
            Log.i(TAG, "startCheckADServer:result = " + result);
            if (result != null && !result.isEmpty()) {
                try {
                    JSONObject json = new JSONObject(result);
                    errcode = json.optInt("ret", -1);
                    errmsg = json.optString("err", "unknow error");
                    Log.i(TAG, "startCheckADServer:errcode = " + errcode + ", errmsg = " + errmsg);
                    if (errcode == 0) {
                        List<AdItem> adItems = new ArrayList<>();
                        // Entries AdItem.parse rejects with null are skipped, not treated as
                        // errors.
                        JSONArray adArray = json.getJSONArray("list");
                        for (int i = 0; i < adArray.length(); ++i) {
                            JSONObject obj = adArray.getJSONObject(i);
                            AdItem adItem = AdItem.parse(obj,config);
                            if (adItem != null) {
                                adItems.add(adItem);
                            }
                        }
                        return adItems;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Replacing any pending fetch message moves the next attempt to ten minutes from now
            // instead of four hours.
            handler.removeMessages(MSG_REQUEST_ADS_FROM_SERVER);
            handler.sendEmptyMessageDelayed(MSG_REQUEST_ADS_FROM_SERVER, TEN_MINUTES);
            return null;
        } else {
            return new ArrayList<>();
        }
    }

    private boolean isAdFileCached(AdItem adItem) {
        return new File(adItem.filePath).exists();
    }

    /**
     * Created during construction with no Looper argument, so it runs on the thread that called
     * init, which needs a Looper. The two timer branches remove any pending copy before
     * re-sending, so only one of each timer is queued.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == MSG_REFRESH_ADS) {
                List<AdItem> list = (List<AdItem>) msg.obj;
                // Clears and stores the new list before cleanUpItems, which then prunes the stored
                // rows too and queues downloads for new ads.
                items.clear();
                items.addAll(list);
                storage.replaceAds(list);
                cleanUpItems();
                handler.sendEmptyMessage(MSG_CALLBACK);
            } else if (what == MSG_REPORT_PENDING_RECORDS) {
                // Report sending does network I/O, so it is posted to the work thread instead of
                // running here.
                workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reportPendingRecords();
                    }
                });
                handler.removeMessages(MSG_REPORT_PENDING_RECORDS);
                handler.sendEmptyMessageDelayed(MSG_REPORT_PENDING_RECORDS, HALF_HOUR);
            } else if (what == MSG_REQUEST_ADS_FROM_SERVER) {
                requestAds();
                handler.removeMessages(MSG_REQUEST_ADS_FROM_SERVER);
                handler.sendEmptyMessageDelayed(MSG_REQUEST_ADS_FROM_SERVER, FOUR_HOURS);
            } else if (what == MSG_CALLBACK) {
                // Listeners are called on handler's thread while the list lock is held.
                synchronized (listeners) {
                    Iterator<AdsChangedListener> listenerIterator = listeners.iterator();
                    while (listenerIterator.hasNext()) {
                        AdsChangedListener listener = listenerIterator.next();
                        listener.onAdsChanged();
                    }
                }
            }
        }
    };

    @Override
    public void onFinish(AdDownloadTask adDownloadTask, boolean result) {
        // Sent whether the download succeeded or not, so listeners can re-read getPlayableAds
        // after each finished file.
        handler.sendEmptyMessage(MSG_CALLBACK);
    }

    @Override
    public void onStart(AdDownloadTask adDownloadTask) {

    }

    @Override
    public void onProgress(AdDownloadTask adDownloadTask, int i) {

    }

    /**
     * Serial number of the cloud's current device, or "" when there is no cloud storage or no
     * current device.
     */
    private String getCurrentDevice() {
        CloudStorage storage = CloudConfig.getCloud();
        if (storage != null) {
            DeviceInfo currentDevice = storage.getCurrentDevice();
            if (currentDevice != null) {
                return currentDevice.serialNumber;
            }
            return "";
        }
        return "";
    }

    /**
     * versionName of this app; "" if the lookup throws.
     */
    private String getAppVersion() {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Example: client id 42 and ad id 7 give "play count_42_7", so counts are kept per client and
     * per ad.
     */
    private String playCountKey(long adId) {
        return PLAY_COUNT_KEY_PATTERN + config.getClientId() + "_" + adId;
    }

    /**
     * Tries each queued report once; reportItem deletes the row only on success, so failures stay
     * for the next run.
     */
    private void reportPendingRecords() {
        List<AdReport> reportList = storage.loadReports();
        Iterator<AdReport> it = reportList.iterator();
        while (it.hasNext()) {
            AdReport adReportItem = it.next();
            reportItem(adReportItem);
        }
    }

    /**
     * Sends one play to the report URL; clicked is left out when it is INVALID_CLICKED and city
     * when empty. Returns true only for a reply whose ret is 0, and then also deletes the stored
     * row if the report came from the database, that is, if reportId is not INVALID_ID.
     */
    private boolean reportItem(AdReport reportItem) {
        String result;
        int errcode;
        String errmsg;
        StringBuilder builder = new StringBuilder();
        String server = URL_REPORT;
        builder.append("clientid=" + reportItem.clientId + "&");
        builder.append("adid=" + reportItem.adId + "&");

        if (reportItem.clicked != AdReport.INVALID_CLICKED) {
            builder.append("clicked=" + reportItem.clicked + "&");
        }
        if ((reportItem.city != null) && !reportItem.city.isEmpty()) {
            builder.append("city=" + Uri.encode(reportItem.city) + "&");
        }
        builder.append("playtime=" + reportItem.playTime + "&");
        builder.append("model=" + Uri.encode(reportItem.model) + "&");
        // the token is kept out of the log
        String logServer = server + builder.toString() + "token=***";
        builder.append("token=" + Uri.encode(reportItem.token));
        server += builder.toString();

        Log.i(TAG, "reportOneItem2Server:server = " + logServer);
        result = fetchUrl(server);
        if (result != null && !result.isEmpty()) {
            try {
                JSONObject json = new JSONObject(result);
                errcode = json.optInt("ret", -1);
                errmsg = json.optString("err", "unknow error");
                Log.i(TAG, "reportOneItem2Server:errcode = " + errcode + ", errmsg = " + errmsg);
                if (errcode == 0) {
                    if (reportItem.reportId != AdReport.INVALID_ID) {
                        storage.deleteReport(reportItem);
                    }
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private String fetchUrl(String url) {
        // https is checked first because an https URL also starts with http; any other scheme
        // gives null.
        if (url.startsWith(HTTPS)) {
            return httpsGet(url);
        } else if (url.startsWith(HTTP)) {
            return httpGet(url);
        }
        return null;
    }

    /**
     * Reads the whole response body as one string: the \A delimiter matches only at input start,
     * so next returns all the text, and an empty body gives "". Any exception, including the
     * IOException getInputStream throws for error statuses, leaves result null. The SSL context is
     * initialized with nulls, which selects the default key managers, trust managers and random
     * source.
     */
    private String httpsGet(final String url) {
        String result = null;
        Scanner s = null;
        BufferedInputStream in;
        HttpsURLConnection conn = null;
        try {
            SSLContext ctx = SSLContext.getInstance(PROTOCOL);
            ctx.init(null, null, null);
            URL u = new URL(url);
            conn = (HttpsURLConnection) u.openConnection();
            conn.setSSLSocketFactory(ctx.getSocketFactory());
            conn.setConnectTimeout(2000);
            in = new BufferedInputStream(conn.getInputStream());
            s = new Scanner(in);
            s.useDelimiter("\\A");
            result = s.hasNext() ? s.next() : "";
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (conn != null)
                conn.disconnect();
            if (s != null)
                s.close();
        }
        return result;
    }

    /**
     * Plain-HTTP twin of httpsGet with the same read, timeout and null-on-failure rules.
     */
    private String httpGet(final String url) {
        String result = null;
        Scanner s = null;
        BufferedInputStream in;
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(2000);
            in = new BufferedInputStream(conn.getInputStream());
            s = new Scanner(in);
            s.useDelimiter("\\A");
            result = s.hasNext() ? s.next() : "";
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (conn != null)
                conn.disconnect();
            if (s != null)
                s.close();
        }
        return result;
    }

    /**
     * Runs on the work thread and does nothing when client id is 0. Builds a report from the
     * current config and increments the ad's play counter before sending, so the count rises even
     * if the send fails; when reportItem returns false the report is queued in the database for
     * reportPendingRecords.
     */
    public void reportPlay(final long adId, final int clicked) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (config.getClientId() == 0) {
                    return;
                }
                AdReport reportItem = new AdReport();
                reportItem.adId = adId;
                reportItem.clientId = config.getClientId();
                reportItem.playTime = config.getCurrentTime();
                reportItem.city = config.getCity();
                reportItem.clicked = clicked;
                reportItem.model = config.getModel();
                reportItem.token = config.getToken();

                String countKey = playCountKey(adId);
                String value = storage.getMiscValue(countKey);
                int count = value == null ? 0 : Integer.parseInt(value);
                count += 1;
                storage.putMiscValue(countKey, String.valueOf(count));
                if (!reportItem(reportItem)) {
                    storage.insertReport(reportItem);
                }
            }
        });
    }

    /**
     * Runs cleanUpItems first, so calling this can drop ads and start downloads. Returns a new
     * list of the ads whose file exists; it is empty when client id is 0.
     */
    public List<AdItem> getPlayableAds() {
        cleanUpItems();
        List<AdItem> playableItems = new ArrayList<>();
        if (config.getClientId() == 0) {
            return playableItems;
        }
        for (AdItem adItem : items) {
            if (isAdFileCached(adItem)) {
                playableItems.add(adItem);
            }
        }
        return playableItems;
    }

    public void addListener(AdsChangedListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    private static final String TAG = "CarAD_ADManager";

    private static final String HTTP = "http";

    private static final String HTTPS = "https";

    private static final String URL_GET = HTTPS + "://ads.vendor.example/ad/get?";

    private static final String URL_REPORT = HTTPS + "://ads.vendor.example/ad/report?";

    /**
     * Message codes handled by handler.
     */
    private static final int MSG_REFRESH_ADS = 0x64;

    private static final int MSG_REPORT_PENDING_RECORDS = 0x65;

    private static final int MSG_REQUEST_ADS_FROM_SERVER = 0x66;

    private static final int MSG_CALLBACK = 0x67;

    /**
     * Milliseconds: 30 × 60 × 1000; the next two are 4 × 3600 × 1000 and 10 × 60 × 1000.
     */
    private static final int HALF_HOUR = 1800000;

    private static final int FOUR_HOURS = 14400000;

    private static final int TEN_MINUTES = 600000;

    /**
     * Protocol name passed to SSLContext.getInstance in httpsGet.
     */
    private static final String PROTOCOL = "TLS";

    private static final String PLAY_COUNT_KEY_PATTERN = "play count_";
}
