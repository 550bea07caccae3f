/*
 * Supplies a plain Context; unless it is an Activity, PermissionSource.startActivityForResult
 * falls back to startActivity and no result comes back.
 */
package com.yanzhenjie.permission.source;

import android.content.Context;
import android.content.Intent;

/**
 * <p>提供Context源。</p>
 */
public class ContextSource extends PermissionSource {

    private Context mContext;

    public ContextSource(Context context) {
        this.mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void startActivity(Intent intent) {
        mContext.startActivity(intent);
    }

}
