/*
 * Keeps an in-memory map of the status-bar notifications that arrive through
 * NotificationListenerApi, keyed by package name and notification id, and notifies registered
 * MessageCallbacks whenever the map changes. Nothing arrives until register() hands the listener
 * and the filter entries to NotificationListenerApi. The listener's a() and b() callbacks add or
 * remove entries while holding a lock on the map, then call dispatcher.dispatch(), which passes
 * one Message to every handler given to addListener(). Readers get a copy of the current set
 * through getNotifications(), taken under the same lock, and the uid last passed to kh() through
 * getUid().
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.notification;

import android.app.Notification;
import android.os.Message;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import locker.StatusBarNotificationUtil;

import meri.pluginsdk.MessageCallback;

import tcs.NotificationListenerApi;

public class NotificationMonitor {
    /**
     * Created lazily on the first getInstance(); if the constructor throws, null is returned and
     * the next call tries again.
     */
    static NotificationMonitor instance;

    public static NotificationMonitor getInstance() {
        if (instance == null) {
            try {
                instance = new NotificationMonitor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    String[] keys = new String[5];
    int index = -1;
    boolean registered = false;
    /**
     * Stays -1 until kh() receives a value other than -52 or -3.
     */
    int uid = -1;
    /**
     * Keyed by makeKey(package, id), so a repost with the same package and id replaces the earlier
     * entry. Every access shown locks on this map.
     */
    HashMap<String, StatusBarNotification> notifications = new HashMap<String, StatusBarNotification>();

    NotificationListenerApi.a listener = new NotificationListenerApi.a() {

        @Override
        public void kh(int uid) {
            // These two values are ignored, so the previously stored uid is kept.
            if (uid != -52 && uid != -3)
                NotificationMonitor.this.uid = uid;
        }

        @Override
        public void a(StatusBarNotification sbn) {

            Notification not = StatusBarNotificationUtil.getNotification(sbn);
            int flag = not.flags;
            final int notHash = StatusBarNotificationUtil.getId(sbn);
            final String packageName = StatusBarNotificationUtil.getPackageName(sbn);
            synchronized (notifications) {
                // For example, package "com.example.app" with id 7 is stored under
                // "com.example.app:7".
                notifications.put(makeKey(packageName, notHash), sbn);
            }
            // Dispatch runs after the lock is released, on whichever thread invoked this callback.
            dispatcher.dispatch();

        }

        @Override
        public void b(StatusBarNotification sbn) {
            final int notHash = StatusBarNotificationUtil.getId(sbn);
            final String packageName = StatusBarNotificationUtil.getPackageName(sbn);

            synchronized (notifications) {
                // Removing a key that is not present leaves the map unchanged, but handlers are
                // still notified.
                notifications.remove(makeKey(packageName, notHash));
            }

            dispatcher.dispatch();
        }
    };

    public int getUid() {
        return uid;
    }

    NotificationAppFilter filter = new NotificationAppFilter();

    public void register() {
        // Registers only when NotificationListenerApi.getAccessState() returns 0; the filter entries are handed over at that
        // moment.
        if (NotificationListenerApi.getAccessState() == 0) {
            NotificationListenerApi.a(filter.getEntries(), listener, true);
        }

    }

    /**
     * The copy lets callers iterate without holding the lock. Its order follows HashMap iteration,
     * not the order of arrival.
     */
    public ArrayList<StatusBarNotification> getNotifications() {
        ArrayList<StatusBarNotification> list = new ArrayList<StatusBarNotification>();
        synchronized (notifications) {
            Iterator<Map.Entry<String, StatusBarNotification>> iter = notifications.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, StatusBarNotification> entry = iter.next();
                StatusBarNotification s = entry.getValue();
                list.add(s);
            }
        }
        return list;
    }

    /**
     * Sends a change signal to each handler in the order it was added. Duplicate handlers are
     * kept, so a handler added twice runs twice per dispatch.
     */
    class MessageDispatcher extends MessageCallback {
        ArrayList<MessageCallback> handlers = new ArrayList<MessageCallback>();

        public void addHandler(MessageCallback handler) {
            handlers.add(handler);
        }

        public void dispatch() {
            if (handlers != null) {
                // The same Message object goes to every handler in turn.
                Message msg = Message.obtain();
                // Iterating over a clone means that a handler calling addListener() during
                // dispatch cannot break this loop with a ConcurrentModificationException.
                ArrayList<MessageCallback> copy = (ArrayList<MessageCallback>) handlers.clone();
                Iterator<MessageCallback> iter = copy.iterator();
                while (iter.hasNext()) {
                    iter.next().handleMessage(msg);
                }
            }
        }
    }

    MessageDispatcher dispatcher = new MessageDispatcher();

    /**
     * Deletes only the entry whose key equals key exactly, which is a string built by makeKey().
     * Unlike the listener callbacks, this method does not call dispatch, so handlers are not
     * notified.
     */
    public void removeNotification(String key) {
        Set<Map.Entry<String, StatusBarNotification>> entries = notifications.entrySet();
        String packageName = null;
        synchronized (notifications) {

            Iterator<Map.Entry<String, StatusBarNotification>> iter = entries.iterator();
            while (iter.hasNext()) {
                Map.Entry<String, StatusBarNotification> entry = iter.next();
                if (entry.getKey().equals(key)) {
                    notifications.remove(key);
                    packageName = StatusBarNotificationUtil.getPackageName(entry.getValue());
                    break;
                }
            }
        }
        if (packageName != null) {
            synchronized (notifications) {
                Iterator<Map.Entry<String, StatusBarNotification>> iter = notifications.entrySet().iterator();
                while (iter.hasNext() && !packageName.equals(StatusBarNotificationUtil.getPackageName(iter.next().getValue()))) {
                }
            }
        }

    }

    public void addListener(MessageCallback listener) {
        if (dispatcher != null)
            dispatcher.addHandler(listener);
    }

    /**
     * Package "a.b" with id 3 gives "a.b:3". The key format has to match between put, remove and
     * removeNotification.
     */
    public static String makeKey(String packageName, int notHash) {
        return packageName + ":" + notHash;
    }

}
