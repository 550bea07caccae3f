/*
 * A Runnable that resends a bond request for its serial, with an empty second argument, and sends
 * the device's reply to BondRetryResponseHandler.
 */
package com.car.control.dvr;

import com.car.cloud.WebSocketUtil;

/**
 * 重新发送绑定请求
 * 
 *
 */
class BondRetryTask implements Runnable {
	final CameraPreviewView view;
	final String serial;
	BondRetryTask(CameraPreviewView view, String serial) {
		this.view = view;
		this.serial = serial;
	}
	@Override
	public void run() {
		WebSocketUtil.getInstance().requestBond(
				serial, "", new BondRetryResponseHandler(
						BondRetryTask.this));
	}
}
