package com.yanzhenjie.permission.source;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * <p>权限源类别，可以是Activity。</p>
 */
public abstract class PermissionSource extends Source {

    /**
     * Get context
     */
    public abstract Context getContext();

    /**
     * Start activity for intent.
     */
    public abstract void startActivity(Intent intent);

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Only an Activity can return a result. Any other context just starts the intent, and
        // requestCode is lost.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Checks whether you should show UI with rationale for requesting a permission.
     *
     * @param permission A permission your app wants to request.
     * @return Whether you can show permission rationale UI.
     */
    public final boolean shouldShowRationale(String permission) {
        // Before Android M there are no runtime permissions, so no rationale is ever shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        PackageManager pm = getContext().getPackageManager();
        Class<? extends PackageManager> pmClazz = pm.getClass();

        try {
            // The method is looked up on the runtime class of the PackageManager.
            Method method = pmClazz.getMethod("shouldShowRequestPermissionRationale", String.class);
            if (!method.isAccessible()) method.setAccessible(true);
            return (Boolean) method.invoke(pm, permission);
        } catch (Exception e) {
            return false;
        }
    }

}
