package com.car.control.monitor;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Robolectric's legacy-graphics ImageDecoder lacks SDK 35's nCreate(FileDescriptor, long, boolean, Source), the way
 * ImageView.setImageURI(file) decodes; this reads the file and hands it to its byte-array decoder.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class LegacyImageDecoderShadow extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                          ImageDecoder.Source src) throws IOException {
        // The length argument is not used: readAllBytes reads from the descriptor's current
        // position to its end, and those bytes go whole to the byte-array nCreate with the same
        // animation flag and source.
        byte[] data = new FileInputStream(fd).readAllBytes();
        return nCreate(data, 0, data.length, preferAnimation, src);
    }
}
