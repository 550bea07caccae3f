/*
 * Fans cloud events out to any number of registered listeners and delivers each one on the thread
 * of the given Handler. CallbackProxy is itself a CloudCallback, so the event source calls one
 * object. Each override wraps the call in a Runnable; when the Handler runs it, the Runnable walks
 * the weakly held listener list and forwards the same arguments to every listener still alive.
 * registerCallback and unregisterCallback edit that shared list and also prune listeners that have
 * been collected.
 */
package com.car.cloud;

import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.car.control.browser.BrowserItem;
import com.media.tool.GpsPoint;

/**
 * Package-private, so only classes in com.car.cloud can construct it or register listeners.
 */
final class CallbackProxy implements CloudCallback  {

	/**
	 * Listeners are held weakly, so registering does not keep them alive: a caller must keep its
	 * own strong reference, or its listener may be collected and silently stop receiving events.
	 * The copy-on-write list lets a dispatch loop iterate a snapshot while another thread
	 * registers or unregisters.
	 */
	private final CopyOnWriteArrayList<WeakReference<CloudCallback>> callbacks = new CopyOnWriteArrayList<>();
	/**
	 * Every dispatch is posted here, so the Looper behind this Handler decides which thread runs
	 * listener code.
	 */
	private final Handler handler;

	CallbackProxy(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Scans from the end so that removing index i leaves the indices still to be visited
	 * unchanged; with three entries where 0 and 2 match, it removes 2, then 0, and keeps the
	 * middle one. Entries whose listener was collected are dropped in the same pass.
	 */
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

	/**
	 * Like every override below, this captures the arguments in a Runnable and returns at once, so
	 * the caller never waits for listener code.
	 */
	@Override
	public void onNotify(String cmd) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onNotify(cmd);
					}
				}
			}
		};
		handler.post(runnable);
	}

	/**
	 * A null listener is rejected with a warning. A listener already present, compared by identity
	 * rather than equals, is not added twice, so it receives each event once.
	 */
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
		// Pruning runs only after a successful add; the early returns above skip it.
		callbacks.add(new WeakReference<>(callback));
		Log.d("CarSvc_CallbackProxy", "registerCallback " + callback);

		// drop callbacks whose owners have been collected
		int N = callbacks.size();
		// Walks backwards for the same index reason as unregisterCallback.
		for (int i = N - 1; i >= 0; i--) {
			CloudCallback cb = callbacks.get(i).get();
			if (cb == null) {
				callbacks.remove(i);
				Log.d("CarSvc_CallbackProxy", "remove unref index: " + i);
			}
		}
	}

	/**
	 * Unlike the other dispatches, this one catches exceptions. If a listener throws, the trace is
	 * printed and the listeners after it miss this state change, but the exception does not escape
	 * onto the Handler thread.
	 */
	@Override
	public void onConnectionState(final int state) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					for (WeakReference<CloudCallback> item : callbacks) {
						CloudCallback cb = item.get();
						if (cb != null) {
							cb.onConnectionState(state);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		handler.post(runnable);
	}

	/**
	 * The same list instance goes to every listener, so a change one listener makes to it is seen
	 * by the listeners called after it and by the sender.
	 */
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
	public void onPhotoRequest(final String uid, final long relayId) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onPhotoRequest(uid, relayId);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onGpsHistory(final String day, final int ret) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onGpsHistory(day, ret);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onGpsListRequest(final String request) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onGpsListRequest(request);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onAppointmentLocation(final double lon, final double lat, final String addr) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onAppointmentLocation(lon, lat, addr);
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
	public void onUserOnline(final String uid, final boolean online) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onUserOnline(uid, online);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onDeviceOnline(final String sn, final int online) {
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onDeviceOnline(sn, online);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onPickUpLocation(final double lon, final double lat, final String addr) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onPickUpLocation(lon, lat, addr);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onGpsInterval(final int interval) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onGpsInterval(interval);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onCurrentGps(final String sn, final GpsPoint gpsPoint) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onCurrentGps(sn, gpsPoint);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onLogout() {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onLogout();
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onVideoRequest(final String uid, final long relayId) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onVideoRequest(uid, relayId);
					}
				}
			}
		};
		handler.post(runnable);
	}

	@Override
	public void onCameraChange(final String json) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onCameraChange(json);
					}
				}
			}
		};
		handler.post(runnable);
	}

	/**
	 * The directory and the item list are passed through unchanged, with the list shared by
	 * reference as in onDeviceUpdate.
	 */
	@Override
	public void onDeviceList(final String dir, final List<BrowserItem> list) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (WeakReference<CloudCallback> item : callbacks) {
					CloudCallback cb = item.get();
					if (cb != null) {
						cb.onDeviceList(dir, list);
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

		// The list is read only when the Runnable runs. So a listener registered after this post
		// still gets the event, and one unregistered before the Handler runs it does not.
		handler.post(runnable);
	}
}
