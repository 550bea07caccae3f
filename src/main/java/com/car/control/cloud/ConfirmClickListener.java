/*
 * Handles the OK button of the data-usage dialog by dismissing the dialog and posting a
 * ConfirmRunnable to the manager's handler, which then acts on the stored address.
 */
package com.car.control.cloud;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener{
    final DataCardManager manager;
    final String address;
    ConfirmClickListener(DataCardManager manager, String address) {
        this.manager = manager;
        this.address = address;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        manager.handler.post(new ConfirmRunnable(this));
    }
}
