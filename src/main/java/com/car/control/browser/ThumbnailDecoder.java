package com.car.control.browser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file down to a bounded size.
 */
public class ThumbnailDecoder {
    /** shown when a file can't be decoded; shared, never to be recycled */
    public static Bitmap defaultThumbnail = Bitmap.createBitmap(4, 3, Bitmap.Config.RGB_565);

    /**
     * @param minSideLength smallest side wanted, -1 for no bound
     * @param maxNumOfPixels most pixels wanted, -1 for no bound
     */
    public static Bitmap decode(int minSideLength, int maxNumOfPixels, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A file that can't be read as an image gives null.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, minSideLength, maxNumOfPixels);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private static int computeSampleSize(int w, int h, int minSideLength, int maxNumOfPixels) {
        int sample = 1;
        // The sample doubles while the result has too many pixels, or while doubling still keeps
        // the short side at least minSideLength. The long cast keeps the product from overflowing.
        // A 4000x3000 photo with a 2073600 pixel bound: 1 gives 12000000, 2 gives 3000000, 4 gives
        // 750000, so 4.
        while ((maxNumOfPixels > 0 && (long) (w / sample) * (h / sample) > maxNumOfPixels)
                || (minSideLength > 0 && Math.min(w, h) / (sample * 2) >= minSideLength)) {
            sample *= 2;
        }
        return sample;
    }
}
