/*
 * Runs a self-test screen for a connected in-car camera device. It sends JSON requests through
 * HttpClient, receives results through DeviceClient.Listener callbacks, and colours each test tile
 * green, red or gray by the outcome. A Handler created with the activity drives a repeating
 * one-second status poll (message 100) and one-shot reads of JT808 config (101) and
 * face-recognition info (102). The listener callbacks hand their view updates to that handler. GPS
 * data comes from the phone's NMEA listener and from device GPS reports, goes into the shared
 * NmeaParser, and the parser's callback refreshes the satellite chart. Wake locks keep the screen
 * and CPU awake during testing, and the lifecycle methods release them.
 */
package com.car.control.remotetest;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.carassist.carcloud.R;

import com.car.cloud.CloudStorage;
import com.car.control.BaseActivity;
import com.car.control.CarControlApplication;
import com.car.control.DeviceClient;
import com.car.control.browser.FileItem;
import com.car.control.dvr.BondUser;
import com.car.control.dvr.CameraManager;
import com.car.control.dvr.CameraView;
import com.car.control.util.HttpClient;
import com.car.control.util.NetworkListener;
import com.car.control.util.TimeUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the DeviceClient listener and the click listener for every button. onCreate must
 * run before any callback, because the callbacks use views looked up there.
 */
public class RemoteTestActivity extends BaseActivity 
							implements DeviceClient.Listener, View.OnClickListener {

	private static final String TAG = "RemoteTestActivity";

	static {
		new SimpleDateFormat("yyyyMMddhhmmss");
	}

	private CameraView cameraView;

	private TextView recordTimeView;

	private TextView gsensorView;
	private TextView magSensorView;
	private TextView gySensorView;
	private TextView bluetoothView;

	private TextView accView;
	private TextView softwareVersionView;

	private Switch gpsSwitch;
    private Button resetButton;
	private Button simLockButton;
	private Button jt808Button;
	private Button faceButton;

	/**
	 * Loaded from the "RunInBG" preferences in onCreate. When true, onStop keeps the CPU wake lock
	 * and the NMEA parser callback, and onRestart does not add the callback again.
	 */
	private boolean runInBackground = false;
	
	private SatelSignalChartView satelliteChart = null;
	
	private NmeaReceiver nmeaReceiver = null;
	private LocationManager locationManager = null;
	private WakeLockHolder wakeLocks = null;
	WifiManager wifiManager;
	
	private String gpsStatusText = "";

	private Toast toast = null;
	private Toast toastAlt = null;

	private ProgressDialog progressDialog;

	private AlertDialog dialog = null;
	private View dialogView;
	/**
	 * Latches true only when an ACC-on report arrives while the tile still reads "ACC OFF". The
	 * ACC tile turns green only after an off-to-on change seen on this screen. Reset in onResume
	 * and whenever the device goes offline.
	 */
	private boolean accOn = false;
	
	private SatelliteInfoManager satelliteStatusHolder = null;
    private NmeaParser nmeaParser = null;
    private NmeaParser.Callback nmeaCallback = null;

	private boolean gpsAvailable = false;
	/**
	 * Last Wi-Fi RSSI read by wifiDescription. It starts at -100, so the version tile counts as a
	 * weak signal until a reading arrives. The poll treats -50 dBm or stronger as good.
	 */
	private int rssi = -100;
	
	private List<SatelliteSignal> satellites = new ArrayList<SatelliteSignal>();

    /**
     * Last connected device seen by the poll. Null means no device; the poll compares it with the
     * current device to detect a new connection or a switch to another device.
     */
    private NetworkListener.ServerInfo deviceInfo;

    private String imei = "";
	private String deviceId = "";
	/**
	 * Set only from a 20-character ICCID, cut to its first 19 characters, or loaded from the
	 * preference cache in showDeviceInfoDialog.
	 */
	private String iccid = "";
	private String iccidShown = ""; // 显示19位的ICCID号
	private String deviceSn = "";
	/**
	 * Device ID as the device reported it in onDeviceInfo. It is shown in the tvDeviceID row and
	 * copied by btnCopyDeviceID.
	 */
	private String deviceIdShown = "";

	/**
	 * Latched by onKeyPressed and never cleared here, so each key only needs to be pressed once
	 * during the activity's life.
	 */
	private boolean key1Pressed = false;
	private boolean key2Pressed = false;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	JSONObject jso;
            switch (msg.what) {
				// Removing any queued 100 before re-posting keeps a single one-second loop, even
				// when onResume posts 100 again while a loop is already running. Re-posting first
				// keeps the poll going whatever the rest of this case does.
				case 100:
					removeMessages(100);
					sendEmptyMessageDelayed(100, 1000);

					try {
						jso = new JSONObject();
						// Asks the device for CPU, mobile, bond-list and update data. The replies
						// come back through the listener callbacks such as onCpuInfo and
						// onDeviceInfo.
						jso.put("f", "get");
						JSONArray arr = new JSONArray();
						arr.put("cpuinfo");
						arr.put("mobile");
						arr.put("bondlist");
						arr.put("update");
						jso.put("what", arr);
						HttpClient.getInstance().send(jso.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(CameraManager.getConnectManager() != null) {
						updateSoftwareVersion(CameraManager.getConnectManager().getSoftwareVersion());
					}else {
						Log.d(TAG, "handleMessage: RemoteCameraConnectManager.instance()=null");
					}
					
					NetworkListener.ServerInfo serverInfo = CameraManager.getConnectedDevice();
					// On a first connection (deviceInfo null), this restarts the preview, starts
					// the G-sensor test, refreshes the label and registers the listener again.
					// Removing the listener before adding it keeps it from being registered twice.
					// If the device ID changed, only the preview, test and label are refreshed.
					if (serverInfo != null) {
                        //noinspection VariableNotUsedInsideIf
                        if (deviceInfo == null) {
                            cameraView.startPreview();
                            sendSelfTest("gsensor");
                            updateSignalLabel();
							DeviceClient.getInstance().removeListener(RemoteTestActivity.this);
							DeviceClient.getInstance().addListener(RemoteTestActivity.this);
                        } else if (!deviceInfo.deviceId.equals(serverInfo.deviceId)) {
                            cameraView.startPreview();
                            sendSelfTest("gsensor");
                            updateSignalLabel();
                        }
                        deviceInfo = serverInfo;
					
                        // rssi was just refreshed by updateSoftwareVersion through
                        // wifiDescription, when a version was available. For example, -45 paints
                        // the tile with test_ok and -60 paints it red.
                        if (rssi >= -50) {
                        softwareVersionView.
                            setBackgroundColor(ContextCompat.getColor
                                    (RemoteTestActivity.this, R.color.test_ok));
                        } else { // 信号不佳
                        softwareVersionView.
                                setBackgroundColor(Color.RED);
                        }

                    } else { // 设备不在线
                        // Device offline: the sensor, ACC and record tiles go back to their
                        // neutral text and gray. Clearing deviceInfo makes the next connection
                        // follow the first-connection branch again.
                        cameraView.stopPreview();
                        gsensorView.setBackgroundColor(Color.GRAY);
                        gsensorView.setText("重力感应");
                        
                        accView.setBackgroundColor(Color.GRAY);
                        accView.setText("ACC");

                        recordTimeView.setText(R.string.no_connect);
                        accOn = false;
                        deviceInfo = null;
                        softwareVersionView.setBackgroundColor(Color.GRAY);
                    }
                    break;
                case 101:
                    // One-shot request. The reply arrives in onJt808Config, which opens the config
                    // screen only while the progress dialog from the jt808 click is showing.
                    removeMessages(101);
                    try {
						jso = new JSONObject();
						jso.put("f", "get");
						JSONArray arr = new JSONArray();
						arr.put("jt808");
						jso.put("what", arr);
						HttpClient.getInstance().send(jso.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
                    break;
                case 102:
                    // One-shot request. The reply arrives in onFaceRec, which makes the face
                    // button visible.
                    try {
						jso = new JSONObject();
						jso.put("f", "get");
						JSONArray arr = new JSONArray();
						arr.put("facerec");
						jso.put("what", arr);
						HttpClient.getInstance().send(jso.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
                    break;
                default:
                    break;
            }
        }
  };
  
    /**
     * Builds the dialog on first use, then fills the IMEI, device and ICCID barcodes. A field that
     * is still empty, or a barcode that fails to encode, leaves that slot's earlier image and text
     * in place.
     */
    private void showDeviceInfoDialog() {
        if (dialog == null) {
            createDialog();
        }
        ImageView bcImage = dialogView.findViewById(R.id.imei_image);
        TextView bcText = dialogView.findViewById(R.id.imei_text);
        if (imei.length() > 0) {
            Bitmap bm = createBarcodeBitmap(imei, 720, 180);
            if (bm != null) {
                bcImage.setImageBitmap(bm);
            }
            bcText.setText("IMEI: " + imei);
        }

        bcImage = dialogView.findViewById(R.id.device_id_image);
        bcText = dialogView.findViewById(R.id.device_id_text);
        // Prefers the serial number. Without one, the ID of the currently connected device is used
        // and also saved in deviceId.
        if (deviceSn.isEmpty()) { // 没有SN，用ID代替
            NetworkListener.ServerInfo in = CameraManager.getConnectedDevice();
            if (in != null) {
                deviceId = in.deviceId;
            }
            if (deviceId.length() > 0) {
                Bitmap bm = createBarcodeBitmap(deviceId, 720, 180);
                if (bm != null) {
                    bcImage.setImageBitmap(bm);
                }
                bcText.setText("设备ID: " + deviceId);
            }
        } else {
            Bitmap bm = createBarcodeBitmap(deviceSn, 720, 180);
            if (bm != null) {
                bcImage.setImageBitmap(bm);
            }
            bcText.setText("设备SN: " + deviceSn);
        }

        // The cached ICCID is used only when the cached serial equals the current identity,
        // meaning the SN, or the device ID when there is no SN. This keeps one device's ICCID from
        // showing for another device.
        if (iccid.length() == 0) { // 从缓存中获取
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
            String deviceSnCached = pref.getString("currentDeviceSn", "");
            if ((deviceSn.isEmpty() ? deviceId : deviceSn).equals(deviceSnCached)) { // 同设备
                iccid = pref.getString("currentDeviceIccid", "");
            }
        }
        bcImage = dialogView.findViewById(R.id.iccid_image);
        bcText = dialogView.findViewById(R.id.iccid_text);
        if (iccid.length() > 0) {
            Bitmap bm = createBarcodeBitmap(iccid, 720, 180);
            if (bm != null) {
                bcImage.setImageBitmap(bm);
            }
            bcText.setText("ICCID: " + iccid);
        }
        dialog.show();
    }

    /**
     * Keeps the first space-separated word of the button text and appends the device's count when
     * it is positive. For example, "Label 3" with count 5 becomes "Label 5", and with count 0
     * becomes "Label".
     */
    private void updateSignalLabel() {
        String deviceLabel = resetButton.getText().toString().split(" ")[0];
        NetworkListener.ServerInfo in = CameraManager.getConnectedDevice();
        if (in != null && in.count > 0) {
            deviceLabel += " " + in.count;
        }
        resetButton.setText(deviceLabel);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.record_time: {
				// The first tap starts the preview, and later taps switch between cameras.
				if (!cameraView.isPreviewing()) {
					cameraView.startPreview();
				} else {
					cameraView.switchCamera();
				}
				break;
			}
			case R.id.test_mic: {
				// The mic test needs a LAN connection. Volume is set to 100 before the "mic"
				// self-test so that the recording, played back after the 5 seconds the toast
				// mentions, can be heard.
				if (DeviceClient.getInstance() == null || !DeviceClient.getInstance().isConnected()) {
					Toast.makeText(this, "请先在局域网连接设备再开始测试", Toast.LENGTH_LONG).show();
					return;
				}
				Toast.makeText(this, "录音5秒后自动播放", Toast.LENGTH_LONG).show();
				setVolume(100);
				sendSelfTest("mic");
				break;
			}
			case R.id.sim_lock: {
				showDeviceInfoDialog();
				break;
			}
			case R.id.signal_view: {
				Log.d(TAG, "set mGpsSwitch visible");
				gpsSwitch.setVisibility(View.VISIBLE);
				break;
			}
			case R.id.btnCopyDeviceID: {
				copyToClipboard(deviceIdShown);
				break;
			}
			case R.id.btnCopyIMEI: {
				copyToClipboard(imei);
				break;
			}
			case R.id.btnCopyICCID: {
				copyToClipboard(iccidShown);
				break;
			}
			case R.id.reset: {
				// Stops the preview, then starts it again on the handler after 200 ms, so the stop
				// runs before the restart.
				cameraView.stopPreview();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						cameraView.startPreview();
					}
				}, 200);
				break;
			}
			case R.id.btnLedBlue: {
				setLed("blue");
				break;
			}
			case R.id.btnLedRed: {
				setLed("red");
				break;
			}
			case R.id.btnLedGreen: {
				setLed("green");
				break;
			}
			case R.id.btnAddFace:
				addFace();
				break;
			case R.id.jt808: // 读取808参数
				// The dialog must be showing before message 101 is sent, because onJt808Config
				// only opens Jt808ConfigActivity while it is visible.
				progressDialog.setMessage("读取808配置...");
				progressDialog.show();
				handler.sendEmptyMessage(101);
				break;
			default:
				break;
		}	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "Enter onCreate  function of Main Activity");
	    super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remote_test);

        findViewById(R.id.btnCopyICCID).setOnClickListener(this);
        findViewById(R.id.btnCopyIMEI).setOnClickListener(this);
        findViewById(R.id.btnCopyDeviceID).setOnClickListener(this);
        faceButton = findViewById(R.id.btnAddFace);
        faceButton.setOnClickListener(this);

		jt808Button = findViewById(R.id.jt808);
		jt808Button.setOnClickListener(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean allowSimLock = prefs.getBoolean("AllowSimLock", false);

        wifiManager = (WifiManager) getApplicationContext().getSystemService (Context.WIFI_SERVICE);
		
		satelliteChart = findViewById(R.id.signal_view);// 信号显示视图
		satelliteChart.setOnClickListener(this);
	    cameraView = findViewById(R.id.camera_view);
        cameraView.setFullButtonVisible(View.GONE);
	    
	    gsensorView = findViewById(R.id.gsensor);
	    accView = findViewById(R.id.acc);
	    softwareVersionView = findViewById(R.id.software_version);
	    gsensorView.setBackgroundColor(Color.GRAY);
	    accView.setBackgroundColor(Color.GRAY);
	    softwareVersionView.setBackgroundColor(Color.GRAY);

	    recordTimeView = findViewById(R.id.record_time);
        recordTimeView.setOnClickListener(this);
        recordTimeView.setClickable(true);

        findViewById(R.id.test_mic).setOnClickListener(this);
        resetButton = findViewById(R.id.reset);
        resetButton.setOnClickListener(this);

		simLockButton = findViewById(R.id.sim_lock);
		simLockButton.setOnClickListener(this);

		gpsSwitch = findViewById(R.id.gps_switch);
		gpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setGpsEnable(isChecked);
			}
		});
		
	    // Both locks stay held until onStop or onDestroy. Acquiring again while a lock is held
	    // does nothing.
	    wakeLocks = new WakeLockHolder();
	    wakeLocks.acquireScreenWakeLock(this);
		wakeLocks.acquireCpuWakeLock(this);

	    nmeaReceiver = new NmeaReceiver();

	    // Registering the NMEA listener can throw SecurityException when location permission is
	    // missing. Either exception is logged and the screen runs without phone GPS data.
	    try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	    	if (locationManager != null) {
				gpsStatusText = getString(R.string.gps_status_unknown);
				locationManager.addNmeaListener(nmeaReceiver);
	    	} else {
	    		Log.w(TAG, "new mLocationManager failed");
	    	}
	    } catch (SecurityException e) {
	      Toast.makeText(this, "security exception", Toast.LENGTH_LONG).show();
	      Log.w(TAG, "Exception: " + e.getMessage());
	    } catch (IllegalArgumentException e) {
	    	Log.w(TAG, "Exception: " + e.getMessage());
	    }

	    SharedPreferences runInBgPrefs = getSharedPreferences("RunInBG", Context.MODE_PRIVATE);
	    if (runInBgPrefs.getBoolean("RunInBG", false))
	    	runInBackground = true;
	    else
	    	runInBackground = false;

		satelliteStatusHolder = new SatelliteInfoManager();
	    if (nmeaParser == null) {
	    	nmeaParser = NmeaParser.getInstance();
	    }
	    // Each time the parser reports new data, its satellite info is copied into this screen's
	    // holder and drawn on the chart.
	    nmeaCallback = new NmeaParser.Callback() {
			@Override
			public void onViewUpdateNotify() {
				Log.d(TAG, "NmeaParser onViewupdateNotify");
				setSatelliteStatus(nmeaParser.getSatelliteInfo());
			}
		};
		nmeaParser.addCallback(nmeaCallback);

		// When the device is already online the listener is registered now. Otherwise the poll
		// registers it the first time it sees a connection.
		if (CameraManager.isOnline() && DeviceClient.getInstance() != null) {
			DeviceClient.getInstance().addListener(this);
		}

		findViewById(R.id.cpu_info).setOnClickListener(this);
		findViewById(R.id.signal_strength).setOnClickListener(this);
		findViewById(R.id.signal_title).setOnClickListener(this);
		findViewById(R.id.acc).setOnClickListener(this);

        NetworkListener.ServerInfo in = CameraManager.getConnectedDevice();
        if (in != null) {
            CloudStorage.fetchDeviceInfo(in.deviceId);
        }
        // Does nothing unless a device is online, because sendSelfTest checks
        // CameraManager.isOnline first.
        sendSelfTest("sim_lock");

		findViewById(R.id.btnLedRed).setOnClickListener(this);
		findViewById(R.id.btnLedGreen).setOnClickListener(this);
		findViewById(R.id.btnLedBlue).setOnClickListener(this);

		// Created last, and only used by the jt808 click and onJt808Config.
		progressDialog = new ProgressDialog(this);
	}
	
	@Override
	protected void onDestroy() {
	  Log.v(TAG, "enter onDestroy function");
	  sendSelfTest("gsensor_end");
	  locationManager.removeNmeaListener(nmeaReceiver);

	  if (DeviceClient.getInstance() != null) {
		  DeviceClient.getInstance().removeListener(this);
	  }
	  removeNmeaParser();
	  handler.removeCallbacksAndMessages(null);
	  wakeLocks.releaseCpuWakeLock();

	    super.onDestroy();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void onPause() {
	  super.onPause();

	  Log.v(TAG, "Enter onPause function");
	  cameraView.stopPreview();
	  // Stops the one-second poll. onResume starts it again.
	  handler.removeMessages(100);
	}
	
	@Override
	protected void onRestart() {
		Log.v(TAG, "mbRunInBG " + runInBackground);
		if (!runInBackground) {
			gpsStatusText = getString(R.string.gps_status_unknown);

			nmeaParser.addCallback(nmeaCallback);
		}
		if (wakeLocks != null) {
			wakeLocks.acquireScreenWakeLock(this);
			wakeLocks.acquireCpuWakeLock(this);
		} else {
			Log.d(TAG, "mYGPSWakeLock is null");
		}
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.v(TAG, "Enter onResume function");
		cameraView.hideControlBar();

		// The first poll runs after 200 ms and the face info request after 1 s. The face button
		// stays hidden until onFaceRec reports.
		handler.sendEmptyMessageDelayed(100, 200);

		faceButton.setVisibility(View.INVISIBLE);
		// 获取人脸识别信息
		handler.sendEmptyMessageDelayed(102, 1000);

		if ((CameraManager.getConnectedDevice() != null) && !cameraView.isPreviewing()) {
			 cameraView.startPreview();
		}

		// Requires a fresh off-to-on ACC change before the ACC tile can turn green again.
		accOn = false;
    }
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		Log.v(TAG, "mbRunInBG " + runInBackground);
		// Unless background running is on, the CPU wake lock and the parser are released here. The
		// screen wake lock is always released.
		if (!runInBackground) {
		  wakeLocks.releaseCpuWakeLock();
			removeNmeaParser();
		}
		wakeLocks.releaseScreenWakeLock();
		if (toast != null) {
			toast.cancel();
		}
		if (toastAlt != null) {
			toastAlt.cancel();
		}
	}

	private void copyToClipboard(String text) {
		ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData mClipData = ClipData.newPlainText("label", text);
		clipboardManager.setPrimaryClip(mClipData);
		Toast.makeText(RemoteTestActivity.this, text + "复制到剪贴板", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Calling wifiDescription here also updates rssi, which the poll uses to colour this tile. A
	 * null version leaves both the text and rssi unchanged.
	 */
	private void updateSoftwareVersion(final String cloudVersion) {
		if (softwareVersionView != null && cloudVersion != null) {
			softwareVersionView.setText(cloudVersion + "\n" + wifiDescription());
		}
	}
	
	/**
	 * Sends {"action":"self_test","item":item}. When no device is online nothing is sent.
	 */
	private void sendSelfTest(String item) {
		if (CameraManager.isOnline()) {
			try {
				JSONObject jso = new JSONObject();
				jso.put("action", "self_test");
				jso.put("item", item);
				Log.i(TAG, "jso.toString() = " + jso.toString());
				HttpClient.getInstance().send(jso.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}						
		}
	}

	/**
	 * Sends {"f":"set","led":{color:true}} and marks the matching button green. Any colour other
	 * than red, blue or green marks the blue button, which is the starting value.
	 */
	private void setLed(String color) {
		try {
			JSONObject jso = new JSONObject();
			jso.put("f", "set");
			JSONObject led = new JSONObject();
			led.put(color, true);
			jso.put("led", led);

			HttpClient.getInstance().send(jso.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Button button = findViewById(R.id.btnLedBlue);
		switch(color) {
			case "red":
				button = findViewById(R.id.btnLedRed);
				break;
			case "blue":
				button = findViewById(R.id.btnLedBlue);
				break;
			case "green":
				button = findViewById(R.id.btnLedGreen);
				break;
			default:
				break;
		}
		button.setBackgroundResource(R.drawable.btn_green);
	}

	/**
	 * Called from the switch listener, so the programmatic setChecked in onGpsInfo also reaches
	 * here when it changes the switch state. In that case the device's own value is sent back to
	 * it.
	 */
	private void setGpsEnable(boolean enable) {
		try {
			JSONObject jso = new JSONObject();
			jso.put("f", "set");
			JSONObject generic = new JSONObject();
			generic.put("gps_enable", enable ? 1 : 0);
			jso.put("generic", generic);
			Log.i(TAG, "jso.toString() = " + jso.toString());
			HttpClient.getInstance().send(jso.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the {"action":"set","list":{...}} form, unlike setLed and setGpsEnable, which use
	 * {"f":"set",...}.
	 */
	private void setVolume(int volume) {
		try {
			JSONObject jso = new JSONObject();
			jso.put("action", "set");
			JSONObject list = new JSONObject();
			list.put("Setting.Status.Volume", volume);
			jso.put("list", list);
			Log.i(TAG, "jso.toString() = " + jso.toString());

			HttpClient.getInstance().send(jso.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the face-photo key with an empty value. The enrolment result comes back in onFaceRec
	 * with mode 2.
	 */
	private void addFace() {
		Toast.makeText(this, "开始录入，请稍等...", Toast.LENGTH_LONG).show();
		try {
			JSONObject jso = new JSONObject();
			jso.put("action", "set");
			JSONObject list = new JSONObject();
			list.put("Camera.Take.face.Photo", "");
			jso.put("list", list);
			Log.i(TAG, "jso.toString() = " + jso.toString());

			HttpClient.getInstance().send(jso.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the current Wi-Fi connection and stores its RSSI in the field. For example, an RSSI of
	 * -48 gives the SSID followed by " -48dBm".
	 */
	private String wifiDescription() {
		WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
		rssi = mWifiInfo.getRssi();
		String description = mWifiInfo.getSSID() + " " + rssi + "dBm";
		Log.d(TAG, description);
		return description;
	}

	// 创建显示条码的对话框
	private void createDialog() {
		// The magnetometer, gyro and Bluetooth views live in this dialog. They stay null until the
		// dialog is first built, and onSensorData and onBluetoothState skip them until then. A tap
		// anywhere on the dialog view dismisses it.
		dialogView = LayoutInflater.from(this).inflate(R.layout.barcode_dialog, null);
		magSensorView = dialogView.findViewById(R.id.mag_sensor);
		gySensorView = dialogView.findViewById(R.id.gy_sensor);
		bluetoothView = dialogView.findViewById(R.id.bluetooth);
		magSensorView.setBackgroundColor(Color.GRAY);
		gySensorView.setBackgroundColor(Color.GRAY);
		bluetoothView.setBackgroundColor(Color.GRAY);

		dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).
				setView(dialogView).
				create();
		dialogView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Detaches this screen's callback before releasing the shared parser.
	 */
	private void removeNmeaParser() {
		Log.d(TAG, "removeNmeaParser()");
		nmeaParser.removeCallback(nmeaCallback);
		nmeaParser.release();
	}

	@Override
	public void onKeyPressed(final int keyCode) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (keyCode == 116) {
					key1Pressed = true;
				}
				if (keyCode == 212) {
					key2Pressed = true;
				}
				StringBuilder keyTxt = new StringBuilder();
				if (key1Pressed) {
					keyTxt.append("按键1ok");
				}
				if (key2Pressed) {
					keyTxt.append("按键2ok");
				}
				final TextView tvKeyEvent = findViewById(R.id.tvKeypad);
				tvKeyEvent.setText(keyTxt);
				if (key1Pressed && key2Pressed) {
					tvKeyEvent.setBackgroundColor(ContextCompat.getColor
							(RemoteTestActivity.this, R.color.test_ok));
				}

			}
		});
	}

	@Override
	public void onSoftwareVersion(int cloudId, final String version) {
		handler.post(new Runnable() {
			@Override
			public void run() {
                updateSoftwareVersion(version);
			}
		});
	}

	@Override
    public void onBluetoothState(final boolean onLine) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bluetoothView != null) {
                    if (onLine) {
                        bluetoothView.setBackgroundColor(Color.GREEN);
                    } else {
                        bluetoothView.setBackgroundColor(Color.RED);
                    }
                }
            }
        });
    }
	
	/**
	 * Returns "UTF-8" if any character is above 0xFF, meaning outside Latin-1; otherwise it
	 * returns null so the encoder keeps its default. For example, "ABC123" gives null.
	 */
	private static String findNonAsciiCharset(CharSequence contents) {
	  for (int i = 0; i < contents.length(); i++) {
		  if (contents.charAt(i) > 0xFF) {
			  return "UTF-8";
		  }
	  }
	  return null;
	}

	@Override
	public void onFaceRec(final JSONObject faceRec) {
		Log.i(TAG, "onFaceRec: faceRec=" + faceRec);
		handler.post(new Runnable() {
			@Override
			public void run() {
				faceButton.setVisibility(View.VISIBLE);
			}
		});
		int mode = faceRec.optInt("mode");
		if (mode == 2) {
			String reason = faceRec.optString("reason");
			String path = faceRec.optString("path");
			int ret = faceRec.optInt("ret");
			final long uuid = faceRec.optLong("uuid");

			final StringBuffer sb = new StringBuffer();
			if (ret == 0) {
				sb.append("录入成功，");
				sb.append("uuid=");
				sb.append(uuid);
				sb.append(" path=");
				sb.append(path);
			} else {
				sb.append("录入失败，");
				sb.append(reason);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(RemoteTestActivity.this, sb, Toast.LENGTH_LONG).show();
				}
			});

		}

	}

	/**
	 * Encodes the text as a CODE_128 barcode at the requested size and converts its bit matrix to
	 * a black-on-white ARGB bitmap. Null text or any encoder exception returns null, and callers
	 * then keep the previous image.
	 */
	private static Bitmap createBarcodeBitmap(String contents, int desiredWidth, int desiredHeight) {
		if (contents == null) {
			return null;
		}
		String encoding = findNonAsciiCharset(contents);
		Map<EncodeHintType, Object> hints = null;
		if (encoding != null) {
			hints = new EnumMap<>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		} else {
			hints = new EnumMap<>(EncodeHintType.class);
		}
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result = null;
		try {
			result = writer.encode(contents, BarcodeFormat.CODE_128, desiredWidth, desiredHeight, hints);
		} catch (Exception iae) {
			Log.w(TAG, "createQREncodeBitmap", iae);
			return null;
		}
		int width = result.getWidth();
		int height = result.getHeight();
		// Row-major layout: pixel (x, y) is stored at y * width + x. For example, with width 720,
		// pixel (3, 2) is at index 1443.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * A null status clears the holder; otherwise the holder is updated from it. The holder then
	 * sets the available/unavailable text and supplies the list whose PRNs are counted for the
	 * chart.
	 */
	public void setSatelliteStatus(SatelliteInfoManager status) {
		Log.v(TAG, "Enter setSatelliteStatus function");
		if (status == null) {
			satelliteStatusHolder.clear();
		} else {
			satelliteStatusHolder.update(status);
		}
		Log.v(TAG, "setSatelliteStatus: " + satelliteStatusHolder);
		gpsAvailable = satelliteStatusHolder.isUsedInFix(-1);
		if (!gpsAvailable) {
			gpsStatusText = getString(R.string.gps_status_unavailable);
		} else {
			gpsStatusText = getString(R.string.gps_status_available);
		}
		Log.d(TAG, "SatelliteStatus: " + gpsStatusText);
		satellites = satelliteStatusHolder.getSatelliteList();
		// 按卫星编号统计：<=32 为GPS，>=201 为北斗
		int gpsCount = 0;
		int beidouCount = 0;
		for (int i = 0; i < satellites.size(); i++) {
			// PRN 32 or lower counts as GPS and 201 or higher as BeiDou; numbers in between are
			// not counted. For example, PRNs 5, 12, 65 and 205 give gps 2 and BeiDou 1.
			if (satellites.get(i).prn <= 32) {
				gpsCount++;
			} else if (satellites.get(i).prn >= 201) {
				beidouCount++;
			}
		}
		satelliteChart.setSatelliteInfoManager(satelliteStatusHolder);
		satelliteChart.setSatCount(gpsCount, beidouCount, gpsAvailable);
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		Log.i(TAG, "WebSocket onOpen");
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		Log.i(TAG, "WebSocket onClose");
	}

	@Override
	public void onError(Exception ex) {
		Log.i(TAG, "WebSocket onError: " + ex);
	}

    @Override
    public void onUserList(final String cloudName, final int cloudId, final ArrayList<BondUser> userInfos) {
        Log.d(TAG, "onUserList, cloudID:" + cloudId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateSignalLabel();
            }
        });

    }

	@Override
	public void onRecordStatus(final boolean isRecording, final int mode, final int recordingSeconds) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isRecording) {
					int resId = R.string.record_front;
					if (mode == 1) {
						resId = R.string.record_rear;
					} else if (mode == 2) {
						resId = R.string.record_both;
					}
					String str = getResources().getString(resId) +
							TimeUtil.formatDuration(recordingSeconds);
					recordTimeView.setText(str);
				} else {
					recordTimeView.setText(R.string.record_stop);
				}
			}
		});
	}

	@Override
	public void onDeviceInfo(final String imei, final String iccid, final String deviceSn, final boolean simReady,
				  final int rssi, final boolean simLockOk,
				  final boolean dataConnected, final int networkType,
				  final long reserved, final boolean qrcodeStatus, final String errorMsg, final String deviceId) {
		// These fields are set directly in the callback, outside the handler. An ICCID of any
		// length other than 20 leaves the previous value in place.
		if (iccid != null && iccid.length() == 20) {
			this.iccid = iccid.substring(0, 19);
		}
		this.deviceSn = deviceSn;
		this.deviceIdShown = deviceId;
		handler.post(new Runnable() {
			@Override
			public void run() {
				TextView textView = findViewById(R.id.signal_strength);
				if (textView != null) {
					// A null iccid becomes "null", with length 4, so it falls into the no-SIM
					// branch just as a missing card does.
					String text = "" + iccid;
					String network = " ";
					// 是否插有SIM卡，SIM数据连接是否可用
					if (simReady && text.length() == 20) {
						// A network name is shown only when data is connected: LTE shows 4G, NR
						// shows 5G, and types from HSDPA to TD_SCDMA other than GSM show 3G. Any
						// other type, or no data connection, leaves a single space.
						if ((networkType == TelephonyManager.NETWORK_TYPE_LTE) && dataConnected) {
							network = "4G";
						} else if ((networkType == TelephonyManager.NETWORK_TYPE_NR) && dataConnected) {
							network = "5G";
						} else if ((networkType >= TelephonyManager.NETWORK_TYPE_HSDPA) && (networkType <= TelephonyManager.NETWORK_TYPE_TD_SCDMA)
								&& (networkType != TelephonyManager.NETWORK_TYPE_GSM) && dataConnected) {
							network = "3G";
						}
					} else {
						network = "无SIM卡";
					}
					if (imei != null && imei.length() > 0) {
						network += ",  ";
						RemoteTestActivity.this.imei = imei;
						// Drops everything from the first "(" on. For example, "12345(x)" is
						// stored as "12345". The field is only updated while the signal_strength
						// view exists.
						if (imei.contains("(")) {
							RemoteTestActivity.this.imei = imei.substring(0, imei.indexOf("("));
						}
					}

					textView.setText(simReady ? network + rssi + " dBm" : network);
				}

				TextView tvIMEI = findViewById(R.id.tvIMEI);
				// This shows the imei parameter as received, including any part in parentheses,
				// not the trimmed field.
				tvIMEI.setText(String.format("IMEI: %s", imei));
				TextView tvICCID = findViewById(R.id.tvICCID);
				if (iccid != null && iccid.length() == 20) {
					RemoteTestActivity.this.iccidShown = iccid.substring(0, 19);
					tvICCID.setText(String.format("ICCID: %s", iccidShown));
				}
				if (deviceIdShown.length() > 0) {
					findViewById(R.id.llDeviceID).setVisibility(View.VISIBLE);
					TextView tvDeviceID = findViewById(R.id.tvDeviceID);
					tvDeviceID.setText(String.format("DevID: %s", deviceIdShown));
				}

				// The SIM-lock button shows the QR-code status: green when true, red when false.
				if (qrcodeStatus) {
					simLockButton.setBackgroundResource(R.drawable.btn_green);
				} else {
					simLockButton.setBackgroundResource(R.drawable.btn_red);
				}
			}
		});
	}

	@Override
	public void onGpsInfo(final boolean enable, final int enableBySatellite,
				  final long satelliteSite, final String satelliteInfo) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (enable) {
					gpsSwitch.setChecked(true);
				} else {
					gpsSwitch.setChecked(false);
				}
			}
		});
		if (satelliteSite != 0) {
			NmeaParser.getInstance().parse(satelliteInfo);
		}
	}

	@Override
	public void onException(String exception) {

	}

	@Override
	public void onPortList(final String port, final JSONArray arr) {

	}

	@Override
	public void onExceptionInfo(String exception, boolean colored) {

	}

	@Override
	public void onNetworkType(String network) {

	}

	@Override
	public void onCpuInfo(final double systemLoad, final double systemTemperature,
                  final int coreCount, final int frequency,
				  final boolean batteryIsFull, final boolean accState) {
		final String cpuInfo = (float) systemLoad + ":" + systemTemperature +
				", core=" + coreCount + ", freq=" + frequency + ", isFull=" +
				(batteryIsFull ? 1 : 0);
		Log.d(TAG, "onCpuInfo: " + cpuInfo);
		handler.post(new Runnable() {
			@Override
			public void run() {
				TextView textView = findViewById(R.id.cpu_info);
				if (textView != null) {
					textView.setText(cpuInfo);
				}
				if (accView != null) {
					if (accState) {
						if (accView.getText().toString().equals("ACC OFF")) { // 由OFF 变为 ON
							accOn = true;
						}
						if (accOn) {
							accView.setBackgroundColor(ContextCompat.getColor
									(RemoteTestActivity.this, R.color.test_ok));
						} else {
							accView.setBackgroundColor(Color.GRAY);
						}
						accView.setText("ACC ON");
					} else {
						accView.setBackgroundColor(Color.RED);
						accView.setText("ACC OFF");
					}
				}
			}
		});
	}

	@Override
	public void onSensorData(int gsensorType, final float gsensorX,
				   final float gsensorY, final float gsensorZ,
				   final boolean gsensorOk) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (gsensorView != null) {
					if (gsensorType == 0) {
						gsensorView.setText("X=" + gsensorX + "\nY=" + gsensorY + "\nZ=" + gsensorZ);
						if (gsensorOk) {
							gsensorView.setBackgroundColor(ContextCompat.getColor
									(RemoteTestActivity.this, R.color.test_ok));
						} else {
							gsensorView.setBackgroundColor(Color.RED);
						}
					}
				}
				if (magSensorView != null) {
					if (gsensorType == 1) {
						magSensorView.setText("X=" + gsensorX + "\nY=" + gsensorY + "\nZ=" + gsensorZ);
						if (gsensorOk) {
							magSensorView.setBackgroundColor(Color.GREEN);
						} else {
							magSensorView.setBackgroundColor(Color.RED);
						}
					}
				}
				if (gySensorView != null) {
					if (gsensorType == 2) {
						gySensorView.setText("X=" + gsensorX + "\nY=" + gsensorY + "\nZ=" + gsensorZ);
						if (gsensorOk) {
							gySensorView.setBackgroundColor(Color.GREEN);
						} else {
							gySensorView.setBackgroundColor(Color.RED);
						}
					}
				}
			}
		});
	}

	/**
	 * Holds the latest JT808 config from the callback so that the posted runnable sends the newest
	 * one it finds.
	 */
	JSONObject pendingConfig;

	@Override
	public void onJt808Config(final JSONObject plateConfig) {
		pendingConfig = plateConfig;
		handler.post(new Runnable() {
			@Override
			public void run() {
				jt808Button.setVisibility(View.VISIBLE);
                   if (progressDialog.isShowing()) {
                       progressDialog.hide();
                       Intent it = new Intent(RemoteTestActivity.this, Jt808ConfigActivity.class);
                       if (pendingConfig != null) {
                           it.putExtra("config", pendingConfig.toString());
                       }
                       startActivity(it);
                   }
			}
		});
	}

	/**
	 * This and the other empty callbacks below report data this screen does not use.
	 */
	@Override
	public void onVideoFormat(int width, int height, int frameRate) {}

	@Override
	public void onResult(int code, String message) {}

	@Override
	public void onStorageInfo(long total, long used, long free) {}

	@Override
	public void onUpdate(String info) {}

	@Override
	public void onSetting(String key, String value) {}

	@Override
	public void onFileList(String path, String type, List<FileItem> files) {}

	@Override
	public void onEdogState(boolean enabled) {}

	@Override
	public void onProgress(int type, int current, int total) {}

	@Override
	public void onSettingResult(String key, boolean success) {}

	@Override
	public void onAdasState(boolean enabled) {}

	@Override
	public void onSyncMessage(String message) {}

	@Override
	public void onSdCardState(boolean mounted) {}

	@Override
	public void onVolume(int volume) {}

	@Override
	public void onVoicePromptState(boolean enabled) {}

	@Override
	public void onBrightness(int brightness) {}

	@Override
	public void onParkingState(boolean parking) {}

	@Override
	public void onWakeUpSensitivity(int level) {}

	@Override
	public void onMobileDataState(boolean enabled) {}

	@Override
	public void onSleepSensitivity(int level) {}

	@Override
	public void onMicState(boolean enabled) {}

	@Override
	public void onCollisionSensitivity(int level) {}

	@Override
	public void onAutoSleepState(boolean enabled) {}

	@Override
	public void onRecordQuality(int quality) {}

	@Override
	public void onRecordDuration(int duration) {}

	@Override
	public void onParkingMode(int mode) {}

	@Override
	public void onScreenTimeout(int timeout) {}

	@Override
	public void onFormatFinished() {}

	@Override
	public void onBatteryLevel(int level) {}

	@Override
	public void onSatelliteCount(int count) {}

	@Override
	public void onTemperature(int temperature) {}

	/**
	 * Holds at most one screen lock and one CPU lock. Acquiring while a lock is held returns
	 * early, and releasing sets the lock back to null so it can be acquired again later. Both
	 * locks use ACQUIRE_CAUSES_WAKEUP, so acquiring one also turns the screen on.
	 */
	class WakeLockHolder {
		private PowerManager.WakeLock screenWakeLock = null;
		private PowerManager.WakeLock cpuWakeLock = null;

		void acquireCpuWakeLock(Context context) {
			Log.v(TAG, "Acquiring cpu wake lock");
			if (cpuWakeLock != null) {
				return;
			}

			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			cpuWakeLock = pm.
					newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
							"RemoteTestActivity");
			cpuWakeLock.acquire();
		}

		void acquireScreenWakeLock(Context context) {
			Log.v(TAG, "Acquiring screen wake lock");
			if (screenWakeLock != null) {
				return;
			}
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			screenWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
							"RemoteTestActivity");
			screenWakeLock.acquire();
		}

		void releaseCpuWakeLock() {
			Log.v(TAG, "Releasing cpu wake lock");
			if (cpuWakeLock != null) {
				cpuWakeLock.release();
				cpuWakeLock = null;
			}
		}

		void releaseScreenWakeLock() {
			Log.v(TAG, "Releasing wake lock");
			if (screenWakeLock != null) {
				screenWakeLock.release();
				screenWakeLock = null;
			}
		}
	} // WakeLockHolder

	/**
	 * Passes each NMEA sentence from the phone's location service to the shared parser, which also
	 * receives the device's satellite text from onGpsInfo.
	 */
	public class NmeaReceiver implements GpsStatus.NmeaListener {
  		@Override
  		public void onNmeaReceived(long timestamp, String s) {
			NmeaParser.getInstance().parse(s);
  		}
	}
}
