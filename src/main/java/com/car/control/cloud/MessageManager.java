/*
 * Keeps an in-memory cache of ChatRecord notifications grouped by integer type, mirrored in the
 * account's current CloudStorage. Listeners are told when a type changes. Message type strings map
 * to codes: alarm 1, text 2, forum 3, system 4, and any other string to 0. Mutating methods change
 * the cached list and the storage together, then call the listener method for the affected type.
 * reload replaces the whole map when the account's storage changes. The constructor reads
 * CloudConfig.getCloud, which throws unless CloudConfig.initialize has run, so init must come
 * after it.
 */
package com.car.control.cloud;

import android.annotation.SuppressLint;

import com.car.cloud.ChatRecord;
import com.car.cloud.CloudMessage;
import com.car.cloud.CloudStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageManager {
    @SuppressLint("UseSparseArrays")
    private Map<Integer, List<ChatRecord>> messagesByType = new HashMap<>();
    private List<MessageListener> listeners = new ArrayList<>();

    private MessageManager() {
        CloudStorage cloud = CloudConfig.getCloud();
        if (cloud != null)
            messagesByType = cloud.getNotificationsByType();
    }

    private static MessageManager instance;

    public static void init() {
        // Each call builds a new instance, so listeners registered on the previous one are no
        // longer notified.
        instance = new MessageManager();
    }

    public static MessageManager getInstance() {
        return instance;
    }

    /**
     * A concrete class with empty methods, so subclasses override only the types they show.
     */
    public static class MessageListener {
        public void onAlarm() {
        }

        public void onText() {
        }

        public void onForum() {
        }

        public void onSystem() {
        }
    }

    public void reload(CloudStorage cloud) {
        // The old map object is cleared before being replaced, so a map obtained earlier from
        // getMessages becomes empty too. With null storage, the cleared map stays in use.
        messagesByType.clear();
        if (cloud != null)
            messagesByType = cloud.getNotificationsByType();
        notifyAllListeners();
    }
    public ChatRecord addMessage(CloudMessage message) {
        // An unknown msgType keeps code 0 and leaves chatRecord.type unassigned. Such a record is
        // still inserted and cached under key 0, but no listener method is called for it.
        int type = 0;
        ChatRecord chatRecord = new ChatRecord();
        chatRecord.info = message.msgIndex;
        chatRecord.sn = message.from;
        chatRecord.time = message.sendTime;
        chatRecord.text = message.content;
        if (message.msgType.equals("alarm")) {
            type = 1;
            chatRecord.type = type;
        } else if (message.msgType.equals("text")) {
            type = 2;
            chatRecord.type = type;
        } else if (message.msgType.equals("forum")) {
            type = 3;
            chatRecord.type = type;
            // Only forum records store the post id in flag; removeForumById matches on it.
            chatRecord.flag = message.postId;
        } else if (message.msgType.equals("system")) {
            type = 4;
            chatRecord.type = type;
        }
        CloudStorage cloud = CloudConfig.getCloud();
        long id = -1;
        if (cloud != null)
            id = cloud.insertNotification(chatRecord);
        // An id of -1, from missing storage or a failed insert, leaves the cache unchanged and
        // returns null.
        if (id != -1) {
            chatRecord.id = id;
            List<ChatRecord> list = messagesByType.get(type);
            if (list == null) {
                list = new ArrayList<ChatRecord>();
                messagesByType.put(type, list);
            }
            list.add(chatRecord);
            synchronized (listeners) {
                // The loop has no braces, so the whole if-chain is its body and runs once per
                // listener.
                for (MessageListener listener : listeners)
                    if (chatRecord.type == 1)
                        listener.onAlarm();
                    else if (chatRecord.type == 2)
                        listener.onText();
                    else if (chatRecord.type == 3)
                        listener.onForum();
                    else if (chatRecord.type == 4)
                        listener.onSystem();
            }
            return chatRecord;
        }
        return null;
    }

    public int clearSystemMessages() {
        CloudStorage cloud = CloudConfig.getCloud();
        if (cloud == null) return 0;
        List<ChatRecord> list = messagesByType.get(4);
        // The cache is cleared before the storage call, and listeners are notified only when the
        // storage reports deleted rows.
        if (list != null)
            list.clear();
        int rc = cloud.deleteNotificationsByType(4);
        if (rc > 0) {
            synchronized (listeners) {
                for (MessageListener listener : listeners)
                    listener.onSystem();
            }
        }
        return rc;
    }

    public boolean removeMessage(CloudMessage message) {
        int type = 0;
        if (message.msgType.equals("alarm")) {
            type = 1;
        } else if (message.msgType.equals("text")) {
            type = 2;
        } else if (message.msgType.equals("forum")) {
            type = 3;
        } else if (message.msgType.equals("system")) {
            type = 4;
        }
        List<ChatRecord> list = messagesByType.get(type);
        if (list != null) {
            for (ChatRecord chatRecord : list) {
                // Matches on the message index stored in info, and removes only the first match in
                // the message's type list.
                if (chatRecord.info == message.msgIndex) {
                    list.remove(chatRecord);
                    CloudStorage cloud = CloudConfig.getCloud();
                    int rc = 0;
                    if (cloud != null)
                        rc = cloud.deleteNotification(chatRecord);
                    // Listeners are notified even when the storage deletion fails or no storage
                    // exists.
                    synchronized (listeners) {
                        for (MessageListener listener : listeners) {
                            if (chatRecord.type == 1)
                                listener.onAlarm();
                            else if (chatRecord.type == 2)
                                listener.onText();
                            else if (chatRecord.type == 3)
                                listener.onForum();
                            else if (chatRecord.type == 4)
                                listener.onSystem();
                        }
                    }
                    if (rc > 0)
                        return true;
                    // Iteration stops right after list.remove, because continuing the for-each
                    // over the changed list would throw ConcurrentModificationException.
                    break;
                }
            }
        }
        // Returns true only when the storage confirmed the deletion; a record removed from the
        // cache alone still gives false.
        return false;
    }

    /**
     * Fires all four callbacks on every listener, as reload and addListener need when every type
     * may have changed.
     */
    public void notifyAllListeners() {
        synchronized (listeners) {
            for (MessageListener listener : listeners) {
                listener.onAlarm();
                listener.onText();
                listener.onForum();
                listener.onSystem();
            }
        }
    }

    /**
     * Checks only the cache, not the storage, using the same type mapping and index match as
     * removeMessage.
     */
    public boolean hasMessage(CloudMessage message) {
        int type = 0;
        if (message.msgType.equals("alarm")) {
            type = 1;
        } else if (message.msgType.equals("text")) {
            type = 2;
        } else if (message.msgType.equals("forum")) {
            type = 3;
        } else if (message.msgType.equals("system")) {
            type = 4;
        }
        List<ChatRecord> list = messagesByType.get(type);
        if (list != null) {
            for (ChatRecord chatRecord : list) {
                if (chatRecord.info == message.msgIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    public void removeListener(MessageListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns the live map, not a copy, so the caller sees later changes and reload's clear.
     */
    public Map<Integer, List<ChatRecord>> getMessages() {
        return messagesByType;
    }

    public int clearBySerial(String serial) {
        int rc = 0;
        CloudStorage cloud = CloudConfig.getCloud();
        if (cloud == null) return rc;
        // Only alarm and text records are cleared for a serial; forum and system records are kept.
        int[] types = new int[]{1, 2};
        for (int type : types) {
            List<ChatRecord> list = messagesByType.get(type);
            if (list == null) continue;
            Iterator<ChatRecord> iterator = list.iterator();
            while (iterator.hasNext()) {
                ChatRecord chatRecord = iterator.next();
                if (chatRecord.sn.equals(serial)) {
                    ++rc;
                    // Iterator.remove deletes during iteration without a
                    // ConcurrentModificationException. The count tracks cache removals, not
                    // storage results; for example, three matching alarms give 3.
                    iterator.remove();
                    cloud.deleteNotification(chatRecord);
                }
            }
        }
        if (rc > 0) {
            synchronized (listeners) {
                for (MessageListener listener : listeners) {
                    listener.onAlarm();
                    listener.onText();
                }
            }
        }
        return rc;
    }

    public int removeForumById(long postId) {
        int rc = 0;
        CloudStorage cloud = CloudConfig.getCloud();
        if (cloud == null) return rc;
        List<ChatRecord> list = messagesByType.get(3);
        if (list == null) return rc;
        Iterator<ChatRecord> iterator = list.iterator();
        while (iterator.hasNext()) {
            ChatRecord chatRecord = iterator.next();
            // Removes every forum record whose flag equals the post id, not just the first.
            if (chatRecord.flag == postId) {
                ++rc;
                iterator.remove();
                cloud.deleteNotification(chatRecord);
            }
        }
        if (rc > 0) {
            synchronized (listeners) {
                for (MessageListener listener : listeners)
                    listener.onForum();
            }
        }
        return rc;
    }

    public int clearForumMessages() {
        CloudStorage cloud = CloudConfig.getCloud();
        if (cloud == null) return 0;
        List<ChatRecord> list = messagesByType.get(3);
        if (list != null)
            list.clear();
        // Mirrors clearSystemMessages, but for forum records.
        int rc = cloud.deleteNotificationsByType(3);
        if (rc > 0) {
            synchronized (listeners) {
                for (MessageListener listener : listeners)
                    listener.onForum();
            }
        }
        return rc;
    }

    public boolean hasSerialMessage(String serial, int type) {
        // Checks only the cache; the type is a numeric code such as 1 for alarm.
        List<ChatRecord> list = messagesByType.get(type);
        if (list != null) {
            for (ChatRecord chatRecord : list) {
                if (chatRecord.sn.equals(serial)) {
                    return true;
                }
            }
        }
        return false;
    }
    public void addListener(MessageListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
            // A new listener gets all four callbacks at once, so it can draw the current state
            // without waiting for a change.
            listener.onAlarm();
            listener.onText();
            listener.onForum();
            listener.onSystem();
        }
    }
}
