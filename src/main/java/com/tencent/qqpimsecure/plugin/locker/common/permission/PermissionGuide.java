/*
 * start turns the missing-permission bits into a queue and opens the first settings screen. Each
 * later onResume opens the next screen. When the queue is empty, the listener is cleared and then
 * called once.
 */
package com.tencent.qqpimsecure.plugin.locker.common.permission;

import android.content.Context;

import java.util.ArrayList;

import tcs.NotificationListenerApi;

/**
 * One-tap guide: opens the settings of each missing permission in turn, the next one each time
 * the user comes back, and tells its listener when all have been shown.
 */
public class PermissionGuide {

    public interface FinishListener {
        void onFinish();
    }

    private static PermissionGuide instance;
    private final Context context;
    private final ArrayList<Integer> steps = new ArrayList<Integer>();
    private FinishListener listener;

    private PermissionGuide(Context context) {
        // Keeping the application context means the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public static PermissionGuide getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionGuide(context);
        }
        return instance;
    }

    public void start(FinishListener listener) {
        this.listener = listener;
        steps.clear();
        int flags = PermissionConfigs.getStatusFlags();
        // The order is fixed: notification access, usage access, system lock, auto start. Bits
        // already granted are skipped, and an empty queue finishes at once.
        for (int flag : new int[] {0x1, 0x1000, 0x10, 0x100}) {
            if ((flags & flag) != 0) {
                steps.add(flag);
            }
        }
        next();
    }

    /** The user is back from a settings screen: the next one opens, or the guide ends. */
    public void onResume() {
        // With no listener the guide is not running, so resumes outside a guide do nothing.
        if (listener != null) {
            next();
        }
    }

    private void next() {
        if (steps.isEmpty()) {
            FinishListener finished = listener;
            // The listener is cleared before the call, so onFinish can start a new guide without
            // losing its new listener.
            listener = null;
            if (finished != null) {
                finished.onFinish();
            }
            return;
        }
        // Each step is removed as it opens, so a screen is shown once even if its permission is
        // still missing when the user returns.
        int flag = steps.remove(0);
        if (flag == 0x1) {
            NotificationListenerApi.wS();
        } else if (flag == 0x1000) {
            PermissionConfigs.openUsageSettings(context);
        } else if (flag == 0x10) {
            PermissionConfigs.openLockSettings(context);
        } else {
            PermissionConfigs.openAutoStartSettings(context);
        }
    }
}
