/*
 * Checks the chat with a bonded DVR, system messages, alarm and forum notifications, and the
 * unread marks of the main screen, all against CloudServerStub. Each test starts from a reset
 * cloud in which account UID is bonded to device SN. It then binds the cloud service, signs in and
 * opens the cloud tab of the main screen. Sent messages are checked in the device's inbox held by
 * the stub. Incoming ones are injected with CloudServerStub.message and awaited with waitFor,
 * because they arrive asynchronously.
 */
package com.car.control.cloud;

import static com.car.control.Host.find;
import static com.car.control.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.car.control.CarControlActivity;
import com.car.control.Host;
import com.car.control.carlife.CarLifeMessageActivity;
import com.car.control.monitor.AlarmDetailActivity;
import com.car.stub.CloudServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.carassist.carcloud.R;

/** Chat with the DVR, system messages, alarm notifications and the unread marks, with the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    private static final String UID = "u-chat";
    private static final String SN = "SN-CHAT-01";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The main screen opened on the cloud tab in setUp; tests click its message and monitor
     * buttons and its menu items.
     */
    private CarControlActivity main;

    /**
     * The cloud is reset and the bond and device created before the service is bound and the user
     * signed in, so the bond already exists at sign-in. The map preference is written before the
     * main screen is opened.
     */
    @Before
    public void setUp() throws Exception {
        CloudServerStub.start();
        CloudServerStub.reset();
        CloudServerStub.bond(UID, SN);
        CloudServerStub.device(SN, true);
        Host.bindCloudService();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("maptype", 1).commit();   // Baidu map
        Host.signIn(UID, "Chatter");

        main = Host.openCloudTab();
    }

    /**
     * Clicks the message button, then searches the whole decor view for the MessageView and
     * asserts that it exists and is visible.
     */
    private MessageView openChat() {
        main.findViewById(R.id.message).performClick();
        MessageView chat = find(main.getWindow().getDecorView(), MessageView.class);
        assertNotNull(chat);
        assertEquals(View.VISIBLE, chat.getVisibility());
        return chat;
    }

    /** The bubbles shown: text, time (or state) and whether it is drawn on the user's side (right). */
    private static List<String> bubbles(MessageView chat) {
        ViewGroup list = (ViewGroup) chat.findViewById(R.id.message_linearlayout);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            View bubble = row.getChildAt(0);
            // A bubble counts as the user's own when its layout rule aligns it to the parent's
            // right edge. Each entry reads like "me: text | time".
            boolean own = ((RelativeLayout.LayoutParams) bubble.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0;
            out.add((own ? "me: " : "dvr: ") + ((TextView) bubble.findViewById(R.id.content)).getText() + " | "
                    + ((TextView) bubble.findViewById(R.id.sendtime)).getText());
        }
        return out;
    }

    /**
     * Matches by prefix, so tests can leave out the exact time text.
     */
    private static boolean shows(MessageView chat, String prefix) {
        for (String b : bubbles(chat)) {
            if (b.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An absent inbox is treated as empty, so length checks also work before anything has been
     * sent.
     */
    private static JSONArray inbox() {
        JSONArray inbox = CloudServerStub.device(SN, true).optJSONArray("inbox");
        return inbox == null ? new JSONArray() : inbox;
    }

    @Test
    public void chatRoundTrip() throws Exception {
        MessageView chat = openChat();
        ((TextView) chat.findViewById(R.id.message_adit)).setText("where are you");
        chat.findViewById(R.id.message_send).performClick();
        // Right after the click, the bubble shows Sending... in place of a time.
        assertTrue(bubbles(chat).toString(), shows(chat, "me: where are you | Sending..."));

        // Waiting on both conditions makes sure the message reached the cloud and the bubble left
        // its sending state.
        waitFor(() -> inbox().length() == 1 && !shows(chat, "me: where are you | Sending..."));
        assertEquals("where are you", inbox().getJSONObject(0).getString("cont"));
        assertEquals(UID, inbox().getJSONObject(0).getString("from"));
        // Once delivered, the bubble's second part is the send time, checked only by its leading
        // characters.
        assertTrue(bubbles(chat).toString(), shows(chat, "me: where are you | 20"));

        // the DVR answers: shown at once, on its side
        CloudServerStub.message(UID, SN, "text", "parked at home");
        waitFor(() -> shows(chat, "dvr: parked at home"));

        // the history, read back from the store, keeps the sides
        chat.setVisibility(View.GONE);
        chat.setVisibility(View.VISIBLE);
        List<String> history = bubbles(chat);
        // Exactly two bubbles show that showing the view again neither duplicated the live
        // messages nor lost either one.
        assertEquals(history.toString(), 2, history.size());
        assertTrue(history.get(0), history.get(0).startsWith("me: where are you"));
        assertTrue(history.get(1), history.get(1).startsWith("dvr: parked at home"));
    }

    @Test
    public void failedSendIsShownAsNotSent() throws Exception {
        MessageView chat = openChat();
        CloudServerStub.account(UID).getJSONObject("bonds").remove(SN);   // unbound on the cloud meanwhile
        ((TextView) chat.findViewById(R.id.message_adit)).setText("hello?");
        chat.findViewById(R.id.message_send).performClick();

        String notSent = app.getString(R.string.message_send_failed);
        // The cloud refuses the send because the bond was removed. The bubble therefore ends with
        // the send-failed text in place of a time, and the inbox stays empty.
        waitFor(() -> shows(chat, "me: hello? | " + notSent));
        assertEquals(0, inbox().length());
    }

    @Test
    public void chatRedDotSetAndReset() throws Exception {
        View redDot = main.findViewById(R.id.chat_notify_red);
        assertEquals(View.GONE, redDot.getVisibility());
        CloudServerStub.message(UID, SN, "text", "low battery");
        // An incoming DVR message with the chat closed must raise the red dot on the main screen.
        waitFor(() -> redDot.getVisibility() == View.VISIBLE);

        MessageView chat = openChat();
        assertTrue(bubbles(chat).toString(), shows(chat, "dvr: low battery"));
        waitFor(() -> redDot.getVisibility() == View.GONE);
        // The message manager's entry read with get(2) must be empty once the chat has been
        // opened.
        assertTrue(MessageManager.getInstance().getMessages().get(2).isEmpty());
    }

    @Test
    public void systemMessageListedOpenedAndCleared() throws Exception {
        shadowOf(main).clickMenuItem(R.id.car_cloud_notification);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SystemMessageActivity.class.getName(), intent.getComponent().getClassName());
        SystemMessageActivity list = Robolectric.buildActivity(SystemMessageActivity.class, intent).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.system_message_listview);
        // With no messages, only the empty-state view is shown.
        assertEquals(View.VISIBLE, list.findViewById(R.id.system_no_message).getVisibility());

        CloudServerStub.message(UID, "system", "system", "Service maintenance tonight");
        // The list adapter updates asynchronously once the system message arrives.
        waitFor(() -> listView.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, listView.getVisibility());
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Service maintenance tonight", ((TextView) row.findViewById(R.id.system_message_msg)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.system_message_redpoint).getVisibility());

        // Clicking the row opens the detail screen and marks the message read, so a newly built
        // row hides its red point.
        listView.performItemClick(row, 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        SystemMessageDetailActivity detail = Robolectric.buildActivity(SystemMessageDetailActivity.class, open).setup().get();
        assertEquals("Service maintenance tonight",
                ((TextView) detail.findViewById(R.id.system_message_detail_msg)).getText().toString());
        // A message this new shows the text of the post_view_time_inside2 string as its time.
        assertEquals(app.getString(R.string.post_view_time_inside2),
                ((TextView) detail.findViewById(R.id.system_message_detail_time)).getText().toString());
        row = listView.getAdapter().getView(0, null, listView);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.system_message_redpoint).getVisibility());

        shadowOf(list).clickMenuItem(R.id.system_message_clear);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog and idling the looper must empty both the list and the store. A
        // query for up to 15 system messages then returns none.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, listView.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.system_no_message).getVisibility());
        assertTrue(CloudConfig.getCloud().getMessages(null, -1, 15, "system").isEmpty());
    }

    @Test
    public void alarmNotificationPostedAndCleared() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alarm payload carries its time in seconds, so the current time in milliseconds is
        // divided by 1000.
        long time = System.currentTimeMillis() / 1000;
        CloudServerStub.message(UID, SN, "alarm", new JSONObject().put("alarmType", 1).put("time", time).toString());
        waitFor(() -> shadowOf(nm).getNotification(100) != null);
        Notification alarm = shadowOf(nm).getNotification(100);
        assertEquals(app.getString(R.string.shake_alarm), alarm.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(alarm.contentIntent).getSavedIntent();
        assertEquals(AlarmDetailActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent must carry a stored message id; -1 would mean the extra is missing.
        assertNotEquals(-1, tap.getLongExtra("key_msg_id", -1));
        waitFor(() -> main.findViewById(R.id.monitor_notify_red).getVisibility() == View.VISIBLE);

        // opening the monitor page clears the alarm notification
        main.findViewById(R.id.monitor).performClick();
        // Idling lets the monitor page's work run before the notification is checked as cancelled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(100));
    }

    @Test
    public void forumNotificationsOpenTheirOwnMessage() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each forum message is awaited under its own post id as notification id, so two posts
        // must give two separate notifications.
        for (int post : new int[]{31, 32}) {
            CloudServerStub.message(UID, "forum", "forum", new JSONObject().put("postid", post).put("author", "Other")
                    .put("msg", "Reply " + post).toString());
            waitFor(() -> shadowOf(nm).getNotification(post) != null);
        }
        for (int post : new int[]{31, 32}) {
            Intent tap = shadowOf(shadowOf(nm).getNotification(post).contentIntent).getSavedIntent();
            assertEquals(CarLifeMessageActivity.class.getName(), tap.getComponent().getClassName());
            // Each notification's saved message id must resolve through getMessage to its own
            // post, so a tap on one never opens the other's message.
            assertEquals(post, CloudConfig.getCloud().getMessage(tap.getLongExtra("key_msg_id", -1)).postId);
        }
    }
}
