package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/** Stand-in for the Facebook SDK (not served here): routes activity results to the login callback. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
