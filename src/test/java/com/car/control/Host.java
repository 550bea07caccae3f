package com.car.control;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.car.control.cloud.CarCloudService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What Android, the app's host, does and Robolectric must be told: bind the app's service, run posted and timed work. */
public final class Host {
    private Host() {
    }

    /** Android binds the app's service when a screen asks; Robolectric must be handed it. */
    public static CarCloudService bindCloudService() {
        Application app = RuntimeEnvironment.getApplication();
        CarCloudService service = Robolectric.setupService(CarCloudService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarCloudService.class),
                service.onBind(null));
        return service;
    }

    /** Idles the main looper, moving its clock on, until the condition holds (30 s of real time at most). */
    public static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
