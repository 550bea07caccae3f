/*
 * Acts as the permission library's rationale hook, explaining why the listed permissions are
 * needed before the pending request goes on. Readable permission names, one per line, fill a
 * string resource. In the non-cancelable dialog, OK resumes the request through the executor and
 * Cancel abandons it.
 */
package com.car.control;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.carassist.carcloud.R;

import com.yanzhenjie.alertdialog.AlertDialog;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

/**
 * 再次说明权限的Dialog。
 */
public final class PermissionRationaleDialog implements Rationale {

    /**
     * Because the dialog is not cancelable, the pending request waits until one of the two buttons
     * calls execute or cancel on the executor.
     */
    @Override
    public void showRationale(final Context context, List<String> permissions, final RequestExecutor action) {
        String message = context.getString(R.string.message_permission_rationale,
                TextUtils.join("\n", Permission.transformText(context, permissions)));
        AlertDialog.newBuilder(context)
                .setCancelable(false)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.execute();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.cancel();
                    }
                })
                .show();
    }

}
