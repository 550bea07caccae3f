package com.car.control;

import androidx.core.content.FileProvider;

import com.car.control.cloud.CloudConfig;

import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Robolectric takes this class in place of CarControlApplication (its "Test" name rule). A phone makes the
 * Application once per process; Robolectric makes one per test, so the last test's singletons are dropped first.
 */
public class TestCarControlApplication extends CarControlApplication {
    @Override
    public void onCreate() {
        // Cleared before super.onCreate(), so no start-up step of this test can reach the
        // CloudConfig object of the last test.
        ReflectionHelpers.setStaticField(CloudConfig.class, "instance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();   // its roots are the last test's folders
        ShadowView.setUseRealViewAnimations(true);   // pages slide the window's root view; Robolectric's own stepping of that casts its parent to View
        // Runs last: the application's own start-up must see the reset state above.
        super.onCreate();
    }
}
