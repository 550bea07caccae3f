/*
 * Shows a chat-style text conversation with the currently selected cloud device as a scrollable
 * column of message bubbles. Becoming visible, or picking a device from the options menu, clears
 * everything and loads up to ten "text" messages from cloud storage, sorted oldest first.
 * Scrolling to the very top asks storage for ten more before the oldest one shown, prepends them
 * to the shared messages list and rebuilds every row from that list. Sending shows a "Sending..."
 * placeholder at once, stored in pendingViews under the cookie returned by WebSocketUtil. The send
 * reply then either swaps that placeholder for a timestamped bubble or marks it failed, while
 * device messages arrive through onNewMessage.
 */
package com.car.control.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.cloud.ChatRecord;
import com.car.cloud.CloudMessage;
import com.car.cloud.CloudStorage;
import com.car.cloud.DeviceInfo;
import com.car.cloud.WebSocketUtil;
import com.car.control.CarControlActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the scroll listener so that reaching the top of the MyScrollView starts the load of
 * older messages through messageHandler.
 */
public class MessageView extends BaseCloudView implements MyScrollView.OnScrollListener {
    private EditText inputField;
    private MyScrollView scrollView;


    private LinearLayout messageContainer;
    /**
     * Backing list for the rows, kept oldest first after each load; element 0 supplies the
     * sendTime used as the paging point when older messages are requested.
     */
    private ArrayList<CloudMessage> messages = new ArrayList<CloudMessage>();
    /**
     * Compared with each message's from field in showMessages: a match is drawn as an own bubble
     * on the right, anything else as a device bubble on the left. It stays empty until setUnionid
     * is called.
     */
    private String unionId = "";

    /**
     * Maps the cookie returned by sendMsg to the placeholder row, so the send reply can find the
     * row it has to replace or mark as failed.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Long, View> pendingViews = new HashMap<Long, View>();

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds this view and runs posted work there. What 100 is the "load older messages"
     * trigger queued by onScrolled.
     */
    private Handler messageHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            if (msg.what == 100) {//Special messages, load more messages
                Log.d("CarSvc_MessageView", "Trigger more msg");
                if (messages != null && messages.size() > 0) {
                    CloudStorage cloud = CloudConfig.getCloud();
                    if (cloud != null) {
                        DeviceInfo deviceInfo = cloud.getCurrentDevice();
                        String serialNumber = "";
                        if (deviceInfo != null) {
                            serialNumber = deviceInfo.serialNumber;
                        }
                        if (!serialNumber.equals("")) {
                            // Passes the sendTime of the oldest shown message as the paging point,
                            // while the initial loads pass -1. Up to 10 text messages come back.
                            ArrayList<CloudMessage> msgs = cloud.getMessages(serialNumber, messages.get(0).sendTime, 10, "text");
                            if (msgs.size() > 0) {
                                Collections.sort(msgs, new MessageTimeComparator());
                                // Prepending the sorted batch keeps the list oldest first. All
                                // rows are then rebuilt with scroll set to false, so the view is
                                // not pulled to the bottom while the user is reading the top.
                                messages.addAll(0, msgs);
                                messageContainer.removeAllViews();
                                showMessages(messages, false);
                                messageHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Moves to y = 1 rather than 0, so the view is no longer
                                        // at the top; scrolling back up to 0 changes the position
                                        // again and fires the next load.
                                        scrollView.scrollTo(0, 1);
                                    }
                                }, 200);
                            }
                        }
                    }
                }
            }
            super.handleMessage(msg);
        }

        ;
    };

    /**
     * Sorts ascending by sendTime in seconds, so the oldest message comes first. For example,
     * times 100 and 160 give -60, which places 100 ahead of 160.
     */
    public static class MessageTimeComparator implements Comparator<CloudMessage> {

        @Override
        public int compare(CloudMessage o1, CloudMessage o2) {
            return (int) (o1.sendTime - o2.sendTime);
        }
    }

    /**
     * Every constructor goes through initViews, so the layout is inflated and the MessageManager
     * listener is registered however the view is built.
     */
    public MessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MessageView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Posts the scroll to messageHandler instead of scrolling right away, so it runs on a later
     * turn of the message loop, after the caller has finished adding rows.
     */
    private void scrollToBottom() {
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Inflates message_fragment into this view, wires the send button, looks up the child views
     * and registers eventListener. The click handler reads inputField, which is assigned below;
     * clicks only arrive after this method has finished, so the field is set by then.
     */
    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.message_fragment, this);
        findViewById(R.id.message_send).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                //Hide keyboard
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before any check, so it closes even when the input is
                // empty or no device is selected.
                imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
                //Send messages
                String input = inputField.getText().toString();
                // Only an exactly empty string is rejected with a toast; whitespace-only text
                // passes this check and is sent.
                if (input.equals("")) {
                    Toast.makeText(getContext(), R.string.tip_no_input, Toast.LENGTH_SHORT).show();
                    return;
                }
                CloudStorage storage = CloudConfig.getCloud();
                String targetDeviceId = "";
                if (storage != null) {
                    DeviceInfo device = storage.getCurrentDevice();
                    if (device != null) {
                        targetDeviceId = device.serialNumber;
                    }
                }
                // A missing cloud or a missing current device leaves the target empty, so a toast
                // is shown and nothing is sent.
                if (targetDeviceId.equals("")) {
                    Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
                    return;
                }
                final CloudMessage message = new CloudMessage();
                message.to = targetDeviceId;
                message.msgIndex = -1;
                message.content = input;
                message.msgType = "text";
                // Send time is in whole seconds since the epoch, which is the unit formatTime
                // expects when it multiplies by 1000.
                message.sendTime = System.currentTimeMillis() / 1000l;
                message.cookie = WebSocketUtil.getInstance().sendMsg(message, new WebSocketUtil.ReplyHandler() {
                    @Override
                    public void onReply(int code, JSONObject json, byte[] data) {
                        // A reply with no JSON, or with no "ret" key, counts as -1, so only an
                        // explicit ret of 0 confirms the send.
                        int ret = -1;
                        if (json != null) {
                            ret = json.optInt("ret", -1);
                        }
                        Log.d("CarSvc_MessageView", "SendMsg ret :" + ret);
                        confirmSentMessage(message, ret == 0);
                    }
                });

                // The placeholder row is stored under the cookie from sendMsg; confirmSentMessage
                // looks up that same key when the reply arrives.
                View tmp = addPendingMessage(input, true);
                pendingViews.put(message.cookie, tmp);

                // The input is cleared only after the message has been handed to sendMsg and the
                // placeholder has been added.
                inputField.setText("");

            }
        });
        inputField = (EditText) findViewById(R.id.message_adit);
        scrollView = (MyScrollView) findViewById(R.id.message_scrollview);
        scrollView.setScrollViewListener(this);
        messageContainer = (LinearLayout) findViewById(R.id.message_linearlayout);

        MessageManager.getInstance().addListener(eventListener);

    }


    /**
     * On a text notification it posts a menu refresh, but only while this view is visible, so the
     * unread badge built in onCreateOptionsMenu is redrawn.
     */
    private MessageManager.MessageListener eventListener = new MessageManager.MessageListener() {
        @Override
        public void onText() {
            super.onAlarm();
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    //Refresh unread message status
                    if (getVisibility() == VISIBLE) {
                        refreshOptionsMenu();
                    }
                }
            });
        }
    };

    /**
     * Casts the context to CarControlActivity, so the view must be hosted in that activity.
     * Invalidating the menu makes the activity call onCreateOptionsMenu again, which rechecks the
     * unread records.
     */
    private void refreshOptionsMenu() {
        if (Build.VERSION.SDK_INT >= 14)
            ((CarControlActivity) getContext()).invalidateOptionsMenu();
    }

    /**
     * Sets the id that showMessages compares with each message's from field. It needs to be set
     * before the view is shown so the first load puts bubbles on the correct side.
     */
    public void setUnionid(String unionid) {
        this.unionId = unionid;
    }

    /**
     * A call with the current visibility returns early, so showing an already visible view does
     * not reload it. Each switch to VISIBLE clears the rows and the list and reloads from storage;
     * with no cloud or no current device the view stays empty.
     */
    public void setVisibility(int visibility) {
        if (getVisibility() == visibility) {
            return;
        }
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            CloudStorage storage = CloudConfig.getCloud();
            messageContainer.removeAllViews();
            messages.clear();
            if (storage != null) {
                DeviceInfo deviceInfo = storage.getCurrentDevice();
                String serialNumber = "";
                if (deviceInfo != null) {
                    serialNumber = deviceInfo.serialNumber;
                }
                if (serialNumber.equals("")) {
                    return;
                }
                // Loads up to 10 text messages with -1 as the paging argument, sorts them oldest
                // first and draws them with auto-scroll, so the newest ends up at the bottom.
                ArrayList<CloudMessage> list = storage.getMessages(serialNumber, -1, 10, "text");
                Collections.sort(list, new MessageTimeComparator());
                messages.addAll(list);
                showMessages(messages, true);
            }
        }
    }


    private void removeMessageView(View view) {
        messageContainer.removeView(view);
    }


    /**
     * Builds a right-aligned bubble with the message_your background, the text and its formatted
     * send time. It fades in over 500 ms, is wrapped in a RelativeLayout pinned to the parent's
     * right edge with 5 dp vertical padding, and is appended to the container.
     */
    @SuppressLint("InflateParams")
    private void addOwnMessage(CloudMessage message, boolean needScroll) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.msg_item, null, false);
        view.setBackgroundResource(R.drawable.message_your);

        TextView content = (TextView) view.findViewById(R.id.content);
        content.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        content.setText(message.content);
        content.setTextSize(18);
        content.setPadding(dpToPx(10), 0, dpToPx(10), 0);
        content.setTextColor(getContext().getResources().getColor(R.color.voice_string_color));

        TextView time = (TextView) view.findViewById(R.id.sendtime);
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        time.setText(formatTime(message.sendTime));
        time.setTextSize(10);
        time.setPadding(dpToPx(10), 0, dpToPx(10), 0);
        time.setTextColor(getContext().getResources().getColor(R.color.voice_string_color));

        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(500);
        view.startAnimation(anim);

        RelativeLayout layout = new RelativeLayout(getContext());
        layout.setBackgroundDrawable(null);
        layout.setPadding(0, dpToPx(5), 0, dpToPx(5));

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(view, relativeLayoutParams);
        addViewToLayout(layout, needScroll);
    }

    /**
     * Unregisters the listener while paused, so text notifications do not trigger menu refreshes
     * during that time.
     */
    @Override
    public void onPause() {
        MessageManager.getInstance().removeListener(eventListener);
    }

    @Override
    public void resume() {
        // Removing before adding keeps one registration even when resume runs without a prior
        // onPause, for example right after initViews has already registered it.
        MessageManager.getInstance().removeListener(eventListener);
        MessageManager.getInstance().addListener(eventListener);
    }

    /**
     * Left-aligned counterpart of addOwnMessage, using the message_my background and white text.
     * It calls MessageManager.removeMessage for every device message it draws, including during
     * each full rebuild.
     */
    @SuppressLint("InflateParams")
    private void addDeviceMessage(CloudMessage message, boolean needScroll) {
        MessageManager.getInstance().removeMessage(message);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.msg_item, null, false);
        view.setBackgroundResource(R.drawable.message_my);

        TextView content = (TextView) view.findViewById(R.id.content);
        content.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        content.setText(message.content);
        content.setTextSize(18);
        content.setPadding(dpToPx(10), 0, dpToPx(10), 0);
        content.setTextColor(getContext().getResources().getColor(R.color.white));

        TextView time = (TextView) view.findViewById(R.id.sendtime);
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        time.setText(formatTime(message.sendTime));
        time.setTextSize(10);
        time.setPadding(dpToPx(10), 0, dpToPx(10), 0);
        time.setTextColor(getContext().getResources().getColor(R.color.white));

        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(500);
        view.startAnimation(anim);

        RelativeLayout layout = new RelativeLayout(getContext());
        layout.setBackgroundDrawable(null);
        layout.setPadding(0, dpToPx(5), 0, dpToPx(5));

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layout.addView(view, relativeLayoutParams);
        addViewToLayout(layout, needScroll);
    }

    /**
     * Ignores the message while the view is hidden, since the next show reloads from storage
     * anyway. It also ignores it when there is no cloud or when the sender is not the current
     * device's serial number; a match is appended to both the list and the container with
     * auto-scroll.
     */
    public void onNewMessage(CloudMessage msg) {
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        String from = msg.from;
        CloudStorage cloud = CloudConfig.getCloud();
        if (cloud == null) {
            return;
        }
        DeviceInfo devInfo = cloud.getCurrentDevice();
        String deviceId = "";
        if (devInfo != null) {
            deviceId = devInfo.serialNumber;
        }
        // The empty check comes first, so with no current device nothing is accepted, even a
        // message whose from is empty.
        if (!deviceId.equals("") && from.equals(deviceId)) {
            messages.add(msg);
            addDeviceMessage(msg, true);
        }
    }


    /**
     * On failure the placeholder stays and its time line changes to the failed text; the message
     * is not added to messages, so the next rebuild drops it. On success the placeholder row is
     * removed and a final bubble is appended at the end, after any rows that arrived while
     * waiting.
     */
    public void confirmSentMessage(CloudMessage originMsg, boolean success) {
        if (!success) {
            ((TextView) pendingViews.get(originMsg.cookie).findViewById(R.id.sendtime)).setText(R.string.message_send_failed);
            return;
        }
        messages.add(originMsg);
        View tmp = pendingViews.get(originMsg.cookie);
        removeMessageView(tmp);
        addOwnMessage(originMsg, true);
    }

    /**
     * Inflates message_menu and, when MessageManager holds records under key 2, shows the unread
     * badge on the message_device item. The badge is posted so it runs after this method has
     * returned the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.message_menu, menu);
        List<ChatRecord> records = MessageManager.getInstance().getMessages().get(2);
        if (records != null && records.size() > 0) {
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceDialogs.showUnreadBadge(getContext(), R.id.message_device);
                }
            });
        }
        return true;
    }

    /**
     * Only message_device is handled: it opens the bond dialog with argument 2, and every other
     * item returns false so the caller can handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.message_device) {
            DeviceDialogs.showBondDialog(getContext(), 2, new DeviceDialogs.BondCallback() {
                @Override
                public void onBondSelected(CloudDeviceItem device) {
                    // The callback's device argument is not read. After clearing, it reads the
                    // current device from storage and reloads exactly as setVisibility does.
                    messageContainer.removeAllViews();
                    messages.clear();
                    CloudStorage storage = CloudConfig.getCloud();
                    if (storage != null) {
                        DeviceInfo deviceInfo = storage.getCurrentDevice();
                        String serialNumber = "";
                        if (deviceInfo != null) {
                            serialNumber = deviceInfo.serialNumber;
                        }
                        if (serialNumber.equals("")) {
                            return;
                        }
                        ArrayList<CloudMessage> list = storage.getMessages(serialNumber, -1, 10, "text");
                        Collections.sort(list, new MessageTimeComparator());
                        messages.addAll(list);
                        showMessages(messages, true);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Appends one row per message in list order, so the list must already be sorted. When scroll
     * is true, each row queues its own scroll to the bottom.
     */
    private void showMessages(ArrayList<CloudMessage> msgs, boolean scroll) {
        if (msgs == null) {
            return;
        }

        for (CloudMessage item : msgs) {
            if (unionId.equals(item.from)) {
                addOwnMessage(item, scroll);
            } else {
                addDeviceMessage(item, scroll);
            }
        }
    }

    /**
     * Same look as an own bubble, but "Sending..." stands in for the time. It returns the outer
     * RelativeLayout, the row actually in the container, so removeMessageView removes the whole
     * row and findViewById on it still reaches the sendtime text.
     */
    @SuppressLint("InflateParams")
    private View addPendingMessage(String message, boolean needScroll) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.msg_item, null, false);
        view.setBackgroundResource(R.drawable.message_your);

        TextView content = (TextView) view.findViewById(R.id.content);
        content.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        content.setText(message);
        content.setTextSize(18);
        content.setPadding(dpToPx(10), 0, dpToPx(10), 0);
        content.setTextColor(getContext().getResources().getColor(R.color.voice_string_color));

        TextView time = (TextView) view.findViewById(R.id.sendtime);
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        time.setText("Sending...");
        time.setTextSize(10);
        time.setPadding(dpToPx(10), 0, dpToPx(10), 0);
        time.setTextColor(getContext().getResources().getColor(R.color.voice_string_color));

        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(500);
        view.startAnimation(anim);

        RelativeLayout layout = new RelativeLayout(getContext());
        layout.setBackgroundDrawable(null);
        layout.setPadding(0, dpToPx(5), 0, dpToPx(5));

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(view, relativeLayoutParams);
        addViewToLayout(layout, needScroll);
        return layout;
    }


    /**
     * Converts seconds to milliseconds and formats in the device's default time zone. For example,
     * 60 seconds becomes 60000 ms, which is 1970-01-01 00:01:00 in UTC. A new formatter is made on
     * every call.
     */
    private String formatTime(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date(timestamp * 1000));
    }


    private void addViewToLayout(View view, boolean needScroll) {
        // Each row fills the container's width and wraps its height.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageContainer.addView(view, layoutParams);
        if (needScroll) {
            scrollToBottom();
        }
    }

    /**
     * Rounds to the nearest pixel; for example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0,
     * which truncates to 28.
     */
    private int dpToPx(float d) {
        return (int) (d * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
    /**
     * Reaching y = 0 (the top) schedules what 100 after 500 ms. Removing any pending trigger first
     * means several top hits within that window, say three in 300 ms, produce a single load 500 ms
     * after the last one.
     */
    @Override
    public void onScrolled(MyScrollView scrollView, int x, int y, int oldx, int oldy) {
        Log.d("CarSvc_MessageView", "x=" + x + ", y=" + y + ", oldx = " + oldx + ", oldy=" + oldy);
        if (y == 0) {
            messageHandler.removeMessages(100);
            messageHandler.sendEmptyMessageDelayed(100, 500);

        }
    }

}
