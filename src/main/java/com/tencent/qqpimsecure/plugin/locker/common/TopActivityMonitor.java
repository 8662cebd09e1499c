/*
 * Polls the foreground activity every 2 seconds on a background thread and calls the listener of
 * each watched name found in it. addWatch registers a name and starts polling if it is stopped;
 * stop clears all watches and drops the thread. Names and listeners sit in two lists, each guarded
 * by its own lock. The loop reads stopped and monitorThread without a lock, so a stopped thread
 * can finish its current pass and sleep before it exits.
 */
package com.tencent.qqpimsecure.plugin.locker.common;

import android.text.TextUtils;

import com.tencent.qqpimsecure.plugin.locker.bg.PiLockerUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tcs.ThreadPoolService;

public class TopActivityMonitor {
    private static TopActivityMonitor instance = new TopActivityMonitor();
    private Thread monitorThread;
    private boolean stopped = true;
    private List<String> watchedNames = new ArrayList<String>();
    /**
     * Keyed by the lowercased watch name, so a second addWatch for the same name replaces the
     * earlier listener.
     */
    private HashMap<String, Listener> callbacks = new HashMap<String, Listener>();

    public interface Listener {
        void onActivityChanged(String activity);
    }

    private TopActivityMonitor() {
    }

    public static TopActivityMonitor getInstance() {
        if (instance == null) {
            synchronized (TopActivityMonitor.class) {
                if (instance == null) {
                    instance = new TopActivityMonitor();
                }
            }
        }
        return instance;
    }

    public void addWatch(String activity, Listener listener) {
        String activityLowercase;
        synchronized (watchedNames) {
            // Lowercased to match getForegroundActivity, which also returns lowercase text.
            activityLowercase = activity.toLowerCase();
            if (!watchedNames.contains(activityLowercase)) {
                watchedNames.add(activityLowercase);
            }
        }
        synchronized (callbacks) {
            callbacks.put(activityLowercase, listener);
        }
        // This starts polling on the first watch and again after a stop.
        if (stopped) {
            start();
        }
    }

    public void stop() {
        stopped = true;
        synchronized (watchedNames) {
            watchedNames.clear();
        }
        synchronized (callbacks) {
            callbacks.clear();
        }
        // Dropping the reference makes the running loop's identity check fail, so that thread
        // exits even if a later start clears stopped.
        monitorThread = null;
    }

    private boolean isMonitorAlive() {
        return monitorThread != null && monitorThread.isAlive();
    }

    public void start() {
        stopped = false;
        // Prevents a second poller while one is running. After stop the reference is null, so a
        // fresh thread is created and the old one ends on its next check.
        if (!isMonitorAlive()) {
            monitorThread = ((ThreadPoolService) PiLockerUD.getInstance().getPluginContext().getService(4))
                    .createThread(monitorTask, "TopActivityMonitor");
            monitorThread.start();
        }
    }


    private Runnable monitorTask = new Runnable() {
        @Override
        public void run() {
            // The names are copied so that listeners run without the lock held, and so an addWatch
            // made from a listener cannot change the list mid-iteration.
            List<String> watchedNamesClone = new ArrayList<String>();
            // A thread left behind by stop() ends once a newer thread has replaced it.
            while (!stopped && monitorThread == Thread.currentThread()) {
                synchronized (watchedNames) {
                    watchedNamesClone.clear();
                    for (String activity : watchedNames) {
                        watchedNamesClone.add(activity);
                    }
                }
                String activity = UsageStatsHelper.getForegroundActivity(PiLockerUD
                        .getApplicationContext());
                if (!TextUtils.isEmpty(activity)) {
                    for (String activityTarget : watchedNamesClone) {
                        // This is a substring match. For example, the watch "com.foo" fires for
                        // "com.foo.app com.foo.app.mainactivity".
                        if (activity.indexOf(activityTarget) >= 0) {
                            Listener listener;
                            synchronized (callbacks) {
                                listener = callbacks.get(activityTarget);
                            }
                            if (listener != null) {
                                // Runs on the monitor thread, and fires on every 2-second pass
                                // while the match stays in front, not just once when it first
                                // appears.
                                listener.onActivityChanged(activity);
                            }
                        }
                    }
                }
                try {
                    // An interruption only shortens this sleep. The loop condition alone decides
                    // when polling ends.
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
            }
        }
    };
}
