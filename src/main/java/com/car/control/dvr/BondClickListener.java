/*
 * Handles the positive click of a bond dialog. It shows a short toast saying the bond request is
 * on its way, then asks WebSocketUtil to send a bond request for the serial. The reply goes to
 * BondResponseHandler.
 */
package com.car.control.dvr;

import android.content.DialogInterface;

import cn.carassist.carcloud.R;

import com.car.cloud.WebSocketUtil;

class BondClickListener implements DialogInterface.OnClickListener {
	final CameraPreviewView view;
	final String serial;
	BondClickListener(CameraPreviewView view, String serial) {
		this.view = view;
		this.serial = serial;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		android.widget.Toast
				.makeText(
						view.getContext(),
						view.getContext().getString(
								R.string.setting_bond_device_request),
						android.widget.Toast.LENGTH_SHORT).show();
		WebSocketUtil.getInstance().requestBond(serial, "",
				new BondResponseHandler(BondClickListener.this));
	}
};
