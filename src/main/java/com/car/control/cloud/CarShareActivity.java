/*
 * Shows the share screen by setting the share_view layout on a plain Activity and requesting its
 * action bar.
 */
package com.car.control.cloud;

import android.app.Activity;
import android.os.Bundle;

import cn.carassist.carcloud.R;

public class CarShareActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_view);

        getActionBar();
    }
}
