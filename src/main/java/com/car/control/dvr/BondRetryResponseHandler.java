/*
 * Gives feedback for the reply to a resent bond request, handling the ret codes the same way as
 * the first request's handler. The view and serial come from the BondRetryTask that sent the
 * request. A network error (-1) asks CameraPreviewView.retryBond for another attempt until the
 * view's bondRetryCount reaches 20; after that a network-error toast is shown.
 */
package com.car.control.dvr;

import cn.carassist.carcloud.R;

import com.car.cloud.WebSocketUtil;

import org.json.JSONObject;

/**
 * 重新发送绑定请求后，设备回复的消息对应的处理句柄
 * 
 *
 */
class BondRetryResponseHandler extends WebSocketUtil.ReplyHandler {
	BondRetryTask outer;
	BondRetryResponseHandler(BondRetryTask outer) {
		this.outer = outer;
	}

	@Override
	public void onReply(int cmd, JSONObject json, byte[] data) {
		// 100: reply to the bond request
		if (cmd == 100) {
			// -1 also covers a null JSON or a missing "ret" key, so these count as network errors
			// and may trigger another retry.
			int ret = -1;
			if (json != null) {
				ret = json.optInt("ret", -1);
				if (ret == 0) {
					android.widget.Toast
							.makeText(
									outer.view.getContext(),
									outer.view
											.getContext()
											.getString(
													R.string.setting_bond_device_sended),
									android.widget.Toast.LENGTH_SHORT).show();
					return;
				}
			}
			if (ret == 5) {
				android.widget.Toast.makeText(
						outer.view.getContext(),
						outer.view.getContext().getString(
								R.string.setting_bond_device_nodevice),
						android.widget.Toast.LENGTH_SHORT).show();
			} else if (ret == 7) {
				// Code 7 opens a dialog built from the device-offline title and message, which a
				// plain OK button closes.
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						outer.view.getContext());
				builder.setTitle(R.string.device_offline_title);
				builder.setMessage(R.string.device_offline);
				builder.setPositiveButton(R.string.ok, null);
				builder.create().show();
			} else if (ret == -1) {
				// network error
				if (outer.view.bondRetryCount < 20) {
					// 重试次数未满 20 次时再次尝试绑定
					CameraPreviewView.retryBond(outer.view, outer.serial);
				} else {
					android.widget.Toast
							.makeText(
									outer.view.getContext(),
									outer.view
											.getContext()
											.getString(
													R.string.setting_bond_device_neterror),
									android.widget.Toast.LENGTH_SHORT).show();
				}
			} else if (ret == 8) {
				android.widget.Toast.makeText(
						outer.view.getContext(),
						outer.view.getContext().getString(
								R.string.already_bond),
						android.widget.Toast.LENGTH_SHORT).show();
			} else {
				// Codes not listed above are shown as the error-code text followed by the number
				// itself.
				android.widget.Toast.makeText(
						outer.view.getContext(),
						outer.view.getContext().getString(
								R.string.setting_bond_device_errcode)
								+ ret, android.widget.Toast.LENGTH_SHORT)
						.show();
			}

		}
	}
}
