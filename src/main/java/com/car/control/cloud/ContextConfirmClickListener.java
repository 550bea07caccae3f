/*
 * OK-button handler for the non-cancelable dialog. Unlike ConfirmClickListener it also keeps the
 * dialog's context, so the later jump starts from that context rather than from the manager's
 * stored one.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.DialogInterface;

class ContextConfirmClickListener implements DialogInterface.OnClickListener{
    final DataCardManager manager;
    final String address;
    final Context context;
    ContextConfirmClickListener(DataCardManager manager, String address, Context context) {
        this.manager = manager;
        this.address = address;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        manager.handler.post(new ContextConfirmRunnable(this));
    }
}
