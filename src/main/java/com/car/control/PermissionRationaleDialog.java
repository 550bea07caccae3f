package com.car.control;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.carassist.carcloud.R;

import com.yanzhenjie.alertdialog.a;
import com.yanzhenjie.permission.e_2;
import com.yanzhenjie.permission.f_2;
import com.yanzhenjie.permission.h;

import java.util.List;

/**
 * 再次说明权限的Dialog。
 */
public final class PermissionRationaleDialog implements f_2 {

    @Override
    public void a(final Context context, List<String> permissions, final h action) {
        String message = context.getString(R.string.message_permission_rationale,
                TextUtils.join("\n", e_2.a(context, permissions)));
        a.a(context)
                .a(false)
                .setTitle(android.R.string.dialog_alert_title)
                .a(message)
                .a(R.string.ok, new DialogInterface.OnClickListener() {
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
