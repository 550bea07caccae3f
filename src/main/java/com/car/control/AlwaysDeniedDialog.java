package com.car.control;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.carassist.carcloud.R;

import com.yanzhenjie.alertdialog.a;
import com.yanzhenjie.permission.b;
import com.yanzhenjie.permission.e_2;
import com.yanzhenjie.permission.i;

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
        List<String> permissionNames = e_2.a(context, permissions);
        String message = context.getString(R.string.message_permission_always_failed,
                TextUtils.join("\n", permissionNames));
        final i action = b.a(context);
        a.a(context)
                .a(false)
                .setTitle(android.R.string.dialog_alert_title)
                .a(message)
                .a(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.execute();
                    }
                })
                .b(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.cancel();
                    }
                })
                .a();
    }
}
