/*
 * Tells the user, in a dialog that the back key cannot dismiss, which permissions remain denied
 * and offers to open the permission settings. The permission names are turned into readable text,
 * one per line, and placed into a string resource. OK runs the library's settings action and
 * Cancel cancels it.
 */
package com.car.control;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.carassist.carcloud.R;

import com.yanzhenjie.alertdialog.AlertDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.SettingService;

import java.util.List;

/**
 * 对用户说明一直拒绝权限的后果。
 */
public final class AlwaysDeniedDialog {

    private final Context context;

    public AlwaysDeniedDialog(Context context) {
        this.context = context;
    }

    public void showAlwaysDeniedDialog(List<String> permissions) {
        List<String> permissionNames = Permission.transformText(context, permissions);
        String message = context.getString(R.string.message_permission_always_failed,
                TextUtils.join("\n", permissionNames));
        // The action is created once, before the dialog, so both button handlers share the same
        // instance; execute opens the settings screen and cancel closes the flow without opening
        // it.
        final SettingService action = AndPermission.permissionSetting(context);
        AlertDialog.newBuilder(context)
                .setCancelable(false)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
