/*
 * Pairs a bitmap with a display rotation and reports the size and transform that rotation gives;
 * width and height swap for quarter turns.
 */
package com.car.control.browser;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation (multiple of 90 degrees) it is shown with.
 */
public class RotatedBitmap {
    private Bitmap bitmap;
    private int rotation;

    public RotatedBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        // The remainder keeps the value within one turn, so 450 becomes 90, while -90 stays -90.
        this.rotation = rotation % 360;
    }

    private boolean isSideways() {
        // True for 90 and 270, and also for -90 and -270, where the shown width is the bitmap's
        // height.
        return (rotation / 90) % 2 != 0;
    }

    public int getWidth() {
        return isSideways() ? bitmap.getHeight() : bitmap.getWidth();
    }

    public int getHeight() {
        return isSideways() ? bitmap.getWidth() : bitmap.getHeight();
    }

    /** rotation about the bitmap's centre, then moved back to the origin */
    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        if (bitmap != null && rotation != 0) {
            // Moves the centre to the origin, rotates about it, then shifts by half the rotated
            // size; a 400x300 bitmap at 90 degrees ends up filling 0..300 by 0..400.
            matrix.preTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
            matrix.postRotate(rotation);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        }
        return matrix;
    }
}
