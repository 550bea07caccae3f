/*
 * Supplies an Activity as the permission source, so PermissionSource.startActivityForResult takes
 * the Activity path and results return to this Activity.
 */
package com.yanzhenjie.permission.source;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * <p>提供Activity的源。</p>
 */
public class ActivitySource extends PermissionSource {

    private Activity mActivity;

    public ActivitySource(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public Context getContext() {
        return mActivity;
    }

    @Override
    public void startActivity(Intent intent) {
        mActivity.startActivity(intent);
    }

}
