package com.car.cloud;

import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.car.control.browser.BrowserItem;
import com.media.tool.GpsPoint;

final class CallbackProxy implements CloudCallback  {

	private final CopyOnWriteArrayList<WeakReference<CloudCallback>> callbacks = new CopyOnWriteArrayList<>();
	private final Handler handler;

	CallbackProxy(Handler handler) {
		this.handler = handler;
	}

	void unregisterCallback(final CloudCallback callback) {
		final int N = callbacks.size();
		for (int i = N - 1; i >= 0; i--) {
			CloudCallback cb = callbacks.get(i).get();
			if (cb == null || cb == callback) {
				callbacks.remove(i);
				Log.d("CarSvc_CallbackProxy", "remove index: " + i + ", cb=" + cb);
			}
		}
	}

	@Override
	public void onNotify(String cmd) {
		final String ncmd = cmd;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onNotify(ncmd);
					}
				}
			}
		};
		handler.post(runnable);
	}

	void registerCallback(CloudCallback callback) {
		if (callback == null) {
			Log.w("CarSvc_CallbackProxy", "registerCallback is null");
			return ;
		}
		for (WeakReference<CloudCallback> item : callbacks) {
			if(item.get() == callback) {
				Log.w("CarSvc_CallbackProxy", "duplicated registerCallback");
				return ;
			}
		}
		callbacks.add(new WeakReference<>(callback));
		Log.d("CarSvc_CallbackProxy", "registerCallback " + callback);

		// drop callbacks whose owners have been collected
		int N = callbacks.size();
		for (int i = N - 1; i >= 0; i--) {
			CloudCallback cb = callbacks.get(i).get();
			if (cb == null) {
				callbacks.remove(i);
				Log.d("CarSvc_CallbackProxy", "remove unref index: " + i);
			}
		}
	}

	@Override
	public void onError(final int code) {
		final int ncode = code;

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					for (WeakReference<CloudCallback> item : callbacks) {
						CloudCallback cb = item.get();
						if (cb != null) {
							cb.onError(ncode);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onDeviceUpdate(final ArrayList<DeviceInfo> list) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onDeviceUpdate(list);
					}
				}
			}
		};
		handler.post(runnable);
	}
	
	@Override
	public void onRemoteLong(final String sn, final long response) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onRemoteLong(sn, response);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onRemoteInt(final String sn, final int response) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onRemoteInt(sn, response);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onErrorMessage(final String msg) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onErrorMessage(msg);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onPosition(final double lon, final double lat, final String result) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onPosition(lon, lat, result);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onServerResponse(final ServerResponse r) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onServerResponse(r);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onUserInfo(final UserInfo info) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onUserInfo(info);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onMessage(final CloudMessage msg) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onMessage(msg);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onPropertyFlag(final String sn, final boolean flag) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onPropertyFlag(sn, flag);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onPropertyInt(final String sn, final int val) {
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onPropertyInt(sn, val);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onLocation(final double lon, final double lat, final String addr) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onLocation(lon, lat, addr);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onCode(final int code) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onCode(code);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onMedia(final String sn, final GpsPoint gpsPoint) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onMedia(sn, gpsPoint);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onStart() {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onStart();
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onPropertyLong(final String sn, final long val) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onPropertyLong(sn, val);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onNotice(final String notice) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onNotice(notice);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onDeviceList(final String sn, final List<BrowserItem> list) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onDeviceList(sn, list);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onUserList(final ArrayList<UserInfo> list) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onUserList(list);
					}
				}
			}
		};

		handler.post(runnable);
	}
}
