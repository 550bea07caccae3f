/*
 * Scans a QR code from the camera's live preview. onResume opens the camera and subscribes to
 * preview frames, and onPause releases it. The surface callbacks attach the display when both a
 * camera and a surface exist, which hasSurface tracks. One QRCodeReader decodes each frame; the
 * first success sets the result and finishes, and later frames are dropped.
 */
package com.car.control.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * QR code scanner: decodes the camera's preview frames with zxing and returns the first code read
 * as extra "result" (RESULT_OK); Back returns RESULT_CANCELED.
 */
public class MipcaActivityCapture extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final String TAG = "Car_Capture";

    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceView previewView;
    private Camera camera;
    /**
     * True between surfaceCreated and surfaceDestroyed. It lets onResume attach the preview itself
     * when the surface outlived a pause and no new surfaceCreated will come.
     */
    private boolean hasSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        previewView = new SurfaceView(this);
        setContentView(previewView);
        previewView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws a RuntimeException when no camera can be opened, and the catch
            // then finishes the activity. Display orientation only rotates what is shown; frames
            // reaching onPreviewFrame are not rotated.
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
            if (hasSurface) {
                surfaceCreated(previewView.getHolder());
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "no camera", e);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is removed before stopping and releasing, so no frame arrives for a
            // released camera. Nulling the camera makes surfaceCreated do nothing until the next
            // onResume.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        try {
            if (camera != null) {
                // Reached from the surface callback when the camera is already open, or from
                // onResume when the surface already exists.
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (Exception e) {
            Log.e(TAG, "preview failed", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // After the first decode has called finish, frames still queued are ignored here.
        if (isFinishing() || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Spans the whole frame and reads its first width × height bytes as luminance, as in the
        // default NV21 preview format; for 640 × 480 that is 307200 bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("result", result.getText());
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            // no code in this frame: wait for the next one
        } finally {
            // Clears the reader's state between frames whether or not decoding succeeded.
            reader.reset();
        }
    }
}
