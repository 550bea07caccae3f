/*
 * Shows the camera preview full screen with an SVDraw overlay registered with AdasManager, and
 * starts calibration when the overlay is long-pressed. The preview starts on each resume. On
 * destroy the overlay is unregistered, calibration is turned off, the manager is released and the
 * preview is stopped.
 */
package com.car.control.dvr;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import cn.carassist.carcloud.R;

import com.car.control.BaseActivity;
import com.car.control.adas.AdasManager;
import com.car.control.adas.SVDraw;

public class CameraFullscreenActivity  extends BaseActivity {
    private CameraView cameraView;
    SVDraw svDraw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_fullscreen);
        // Flags are added to the current visibility, each only from the API level that defines it:
        // hidden navigation from 14, fullscreen from 16 and sticky immersive from 18.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= 14) {
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= 16) {
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= 18) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        cameraView = (CameraView)findViewById(R.id.camera_view);
        cameraView.setKeepScreenOn(true);

        ViewGroup container = (ViewGroup)findViewById(R.id.preview_container);
        svDraw = new SVDraw(this, null);
        View previewSurface = cameraView.findViewById(R.id.preview_surface);
        // Index 1 puts the overlay right after the container's first child, and the preview
        // surface's layout params give it the same size as the preview.
        container.addView(svDraw, 1, previewSurface.getLayoutParams());

        AdasManager.getInstance(this).setSVDrawView(svDraw);
        svDraw.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) { // 标定：拖动标定线，点击"确定"结束
                // The local calibration flag is set before the calibration request is sent.
                AdasManager.getInstance(CameraFullscreenActivity.this).setCalibration(true);
                AdasManager.getInstance(CameraFullscreenActivity.this).sendCalibration(true);
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes what onCreate and the long press set up, clearing the overlay and switching
        // calibration off before the manager is released.
        AdasManager.getInstance(this).setSVDrawView(null);
        AdasManager.getInstance(this).sendCalibration(false);
        AdasManager.getInstance(this).release();
        cameraView.stopPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.setFullscreenMode();
        cameraView.showControlBar();
        cameraView.startPreview();
    }
}
