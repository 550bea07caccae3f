package com.car.stub;

import java.nio.charset.StandardCharsets;

/**
 * The hash of the native stand-in WebSocketUtil.nativeGetHash (stubs/native/MediaToolJNI.c), for the stand-in
 * servers that check the signatures the app sends: 64-bit FNV-1a over the UTF-8 bytes, 16 lowercase hex digits.
 */
public final class StubHash {
    private StubHash() {
    }

    public static String hash(String s) {
        long h = 0xcbf29ce484222325L;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            h = (h ^ (b & 0xff)) * 0x100000001b3L;
        }
        return String.format("%016x", h);
    }
}
