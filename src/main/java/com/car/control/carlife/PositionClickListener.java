/*
 * Click listener base that, on each click, reads an Integer tag from one fixed view under each
 * given tag id and passes them in that order to onItemClick. This lets several controls in one
 * list row report the row's positions; every listed tag must hold an Integer at click time.
 */
package com.car.control.carlife;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.view.View;

/**
 * 当listitem上面有多个控件响应点击事件时记录点击的位置
 */
public abstract class PositionClickListener implements View.OnClickListener {
    private View view;
    private int[] tagIds;

    public PositionClickListener(View view, int... tagIds) {
        this.view = view;
        this.tagIds = tagIds;
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    @Override
    public void onClick(View v) {
        int[] positions = new int[tagIds.length];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = (Integer) view.getTag(tagIds[i]);
        }
        Log.d("OnConvertViewClick","positions:"+positions[0]);
        onItemClick(v, positions);
    }

    public abstract void onItemClick(View v, int... positions);
}
