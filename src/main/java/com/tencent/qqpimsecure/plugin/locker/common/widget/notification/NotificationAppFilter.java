/*
 * Builds a list of notification app rules, one per package in defaultPackages, each with uid -1
 * and flags 3. The constructor calls resetEntries, which swaps in a new list under the lock and
 * fills it. getEntries rebuilds the list if it is null before returning it.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.notification;

import java.util.ArrayList;

import tcs.NotificationListenerApi;

public class NotificationAppFilter {

    /**
     * Ten package names; each becomes one rule whenever fillDefaults runs.
     */
    public static final String[] defaultPackages = {
            "com.google.android.apps.messaging",
            "com.tencent.mm",
            "com.tencent.mobileqq",
            "com.android.phone",
            "com.android.mms",
            "com.tencent.qqlite",
            "com.android.contacts",
            "com.tencent.rtxlite",
            "com.android.server.telecom",
            "com.android.incallui",
    };

    public ArrayList<NotificationListenerApi.AppRule> entries;

    Object lock = new Object();

    public NotificationAppFilter() {
        resetEntries();
    }

    /**
     * Appends and never clears, so calling this outside resetEntries adds a second set of the same
     * ten rules.
     */
    public void fillDefaults() {
        for (int i = 0; i < defaultPackages.length; i++) {
            NotificationListenerApi.AppRule entry = new NotificationListenerApi.AppRule();
            entry.packageName = defaultPackages[i];
            entry.uid = -1;
            entry.flags = 3;
            entries.add(entry);
        }
    }

    public ArrayList<NotificationListenerApi.AppRule> getEntries() {
        if (entries == null) {
            resetEntries();
        }
        return entries;
    }

    /**
     * Replacing and filling the list inside one synchronized block means another resetEntries on
     * this lock never sees it half filled.
     */
    public void resetEntries() {
        synchronized (lock) {
            entries = new ArrayList<NotificationListenerApi.AppRule>();
            fillDefaults();
        }
    }

}
