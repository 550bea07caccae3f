package com.car.control;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.car.cloud.WebSocketUtil;
import com.car.control.cloud.CarCloudService;
import com.car.control.cloud.CloudConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.carassist.carcloud.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What Android, the app's host, does and Robolectric must be told: bind the app's service, run posted and timed work;
 * and the steps the tests share: sign in, open the cloud tab, find a view.
 */
public final class Host {
    private Host() {
    }

    /** Android binds the app's service when a screen asks; Robolectric must be handed it. */
    public static CarCloudService bindCloudService() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service; its binder is then registered so any bindService for
        // this component gets it.
        CarCloudService service = Robolectric.setupService(CarCloudService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarCloudService.class),
                service.onBind(null));
        return service;
    }

    /** Idles the main looper, moving its clock on, until the condition holds (30 s of real time at most). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, while each round moves the looper's clock 50 ms, so
        // timed work runs much faster than real time.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // Gives the server stub threads real time to answer between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more so a timeout fails with an assertion error.
        assertTrue(condition.getAsBoolean());
    }

    /** Signed in, as the login screen leaves the account. */
    public static void signIn(String unionId, String nickname) {
        CloudConfig.Account account = CloudConfig.getAccount();
        account.unionId = unionId;
        account.nickname = nickname;
        account.save();
    }

    /** The main screen on its cloud tab, once the service has logged in and the current device is known. */
    public static CarControlActivity openCloudTab() {
        CarControlActivity main = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        ((RadioGroup) main.findViewById(R.id.tab_bar)).check(R.id.tab_cloud);
        waitFor(() -> WebSocketUtil.getConnState() == 2 && CloudConfig.getCloud().getCurrentDevice() != null);
        return main;
    }

    /** The first view of the type in the tree under v. */
    public static <T> T find(View v, Class<T> type) {
        // Depth-first, with v itself checked first; null if no view matches.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
