/*
 * Runs the app once as an ordinary program. main hands its arguments to a JUnit run of Launch
 * through a system property, prints each failure's trace, and exits 1 on failure, 0 otherwise.
 * Launch starts the servers, binds the cloud service and builds an intent from the arguments.
 * Then, for up to five screens, it builds the activity, idles the main looper, prints the title
 * and visible text, and follows the next intent the screen started.
 */
package com.car.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app the way Android would, with Robolectric as the host. Brings up the stand-in servers
 * on 127.0.0.1, starts the launcher activity (or the activity named as the first argument, with key=value
 * string extras after it), follows the screens the app opens at start, and prints what each screen shows.
 */
public class Start {
    public static void main(String[] args) {
        // JUnitCore passes no arguments to the test, so they travel in start.args joined by
        // newlines; a value holding a newline would be split apart.
        System.setProperty("start.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            com.car.stub.StubServers.start();
            Host.bindCloudService();   // Android binds the app's service
            // With no arguments the property is empty, and split yields one empty string, so
            // args[0] always exists.
            String[] args = System.getProperty("start.args", "").split("\n");
            Intent intent;
            if (args[0].isEmpty()) {
                intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName("cn.carassist.carcloud", CarControlActivity.class.getName());
            } else {
                intent = new Intent().setClassName("cn.carassist.carcloud", args[0]);
                for (int i = 1; i < args.length; i++) {
                    // Limit 2 keeps any further = inside the value; an argument without = becomes
                    // an extra with an empty value.
                    String[] pair = args[i].split("=", 2);
                    intent.putExtra(pair[0], pair.length > 1 ? pair[1] : "");
                }
            }
            // Five screens at most, so screens that keep opening one another still end the run.
            for (int screens = 0; intent != null && screens < 5; screens++) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                settle();
                System.out.println("== " + type.getName() + (activity.getActionBar() != null && activity.getActionBar().getTitle() != null
                        ? " [" + activity.getActionBar().getTitle() + "]" : ""));
                print(activity.getWindow().getDecorView(), "  ");
                intent = shadowOf(activity).getNextStartedActivity();
                // Intents with no component, or aimed outside com.car classes, are not followed,
                // since Class.forName and buildActivity need an app activity class.
                if (intent != null && (intent.getComponent() == null
                        || !intent.getComponent().getClassName().startsWith("com.car."))) {
                    intent = null;
                }
            }
        }

        private static void settle() throws InterruptedException {
            // Thirty rounds of idle plus a 100 ms sleep give background threads about three
            // seconds to post results. The last idle runs what arrived during the final sleep.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        private static void print(View view, String indent) {
            // An invisible or gone view hides its whole subtree.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    // Children print with the same indent, so the output is flat, in tree order.
                    print(group.getChildAt(i), indent);
                }
            }
        }
    }
}
