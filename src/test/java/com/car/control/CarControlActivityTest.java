/*
 * Checks the main screen's start-up routing, tab switching, one-time cling and its two broadcast
 * actions under Robolectric. Before each test the cloud service is bound through Host. Tests that
 * need the signed-in path store an account with signIn before building the activity. Results are
 * read from the activity's next started intent, the tab container's children and view visibility,
 * after idling the main looper so posted work has run.
 */
package com.car.control;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.car.control.carlife.CarLifeView;
import com.car.control.cloud.CarCloudView;
import com.car.control.cloud.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.carassist.carcloud.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarControlActivityTest {

    @Before
    public void hostBindsCloudService() {
        Host.bindCloudService();
    }

    private static void signIn() {
        Host.signIn("UN:driver", "driver");
    }

    /**
     * Scans every child of tab_container and keeps the last one that is visible and of the type,
     * or null when none is; a tab view that exists but is hidden does not count.
     */
    private static View visibleTab(CarControlActivity activity, Class<?> type) {
        View found = null;
        android.view.ViewGroup container = activity.findViewById(R.id.tab_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && type.isInstance(child)) {
                found = child;
            }
        }
        return found;
    }

    @Test
    public void signedOutUserIsSentToLogin() {
        CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        // With no stored account, the screen's first started activity is LoginActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signedInUserSeesTheTabsAndEachTabItsView() {
        signIn();
        CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Another screen may still be started, so only a jump to login counts as failure.
        assertTrue(next == null || !LoginActivity.class.getName().equals(next.getComponent().getClassName()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_bar).getVisibility());

        activity.findViewById(R.id.tab_album).performClick();
        assertTrue(visibleTab(activity, AlbumView.class) != null);
        activity.findViewById(R.id.tab_car_life).performClick();
        assertTrue(visibleTab(activity, CarLifeView.class) != null);
        // Switching tabs must hide the previous tab's view, not only show the new one.
        assertNull(visibleTab(activity, AlbumView.class));
        activity.findViewById(R.id.tab_cloud).performClick();
        assertTrue(visibleTab(activity, CarCloudView.class) != null);
        // The cloud tab also sets the action bar title.
        assertEquals(activity.getString(R.string.tab_cloud), activity.getActionBar().getTitle());
    }

    @Test
    public void clingIsShownOnceUntilTapped() {
        signIn();
        CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View cling = activity.findViewById(R.id.preview_cling);
        assertEquals(View.VISIBLE, cling.getVisibility());
        cling.performClick();
        assertEquals(View.GONE, cling.getVisibility());

        // A fresh activity must keep the cling hidden, so the tap's effect outlasts the activity
        // that saw it.
        CarControlActivity again = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, again.findViewById(R.id.preview_cling).getVisibility());
    }

    @Test
    public void broadcastsFinishTheScreenAndAskForPermissions() {
        signIn();
        ActivityController<CarControlActivity> controller = Robolectric.buildActivity(CarControlActivity.class).setup();
        CarControlActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so only intents started after the broadcast are read.
        shadowOf(activity).clearNextStartedActivities();

        activity.sendBroadcast(new Intent("action_request_permission"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;   // the cloud tab may send this device-less user to the bind screen at any time
        // Drains BondActivity intents from the queue until another intent, or none, is left.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent().getClassName().endsWith("BondActivity"));
        assertEquals("com.yanzhenjie.permission.PermissionActivity", next.getComponent().getClassName());

        activity.sendBroadcast(new Intent("action_finish_carcontrol"));
        shadowOf(Looper.getMainLooper()).idle();
        // action_finish_carcontrol must leave the activity finishing.
        assertTrue(activity.isFinishing());
    }
}
