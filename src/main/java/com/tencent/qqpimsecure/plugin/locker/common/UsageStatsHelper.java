/*
 * Wraps UsageStatsManager queries. It tells whether usage data can be read and finds the last
 * component moved to the foreground within the past hour. It also has a singleton that reads
 * per-package usage records stored as JSON in the plugin's "SoftwareManagerImpl" preferences.
 * TopActivityMonitor calls getForegroundActivity on each poll.
 */
package com.tencent.qqpimsecure.plugin.locker.common;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;

import com.tencent.qqpimsecure.model.SoftwareUseageInfo;

import java.util.List;

import tcs.PreferenceService;

public class UsageStatsHelper {

    public static UsageStatsHelper instance = null;

    private PreferenceService prefs;

    private UsageStatsHelper(Context context) {
        // LockerPlugin must be attached before the first getInstance call, or getPluginContext
        // returns null here.
        prefs = LockerPlugin.getInstance().getPluginContext().getPreferenceService();
    }

    public static UsageStatsHelper getInstance(Context context) {
        if (instance == null) {
            // Created lazily without a lock, and later calls return the same object whatever
            // context they pass.
            instance = new UsageStatsHelper(context);
        }
        return instance;
    }

    public SoftwareUseageInfo getUsageInfo(String pkgName) {
        String json = prefs.getPreference("SoftwareManagerImpl")
                .getString(pkgName, null);
        // Returns null when no record is stored for the package.
        return json != null ? SoftwareUseageInfo.parse(json) : null;
    }


    public static boolean isUsageAccessGranted(Context context) {
        // Below API 21 there is no usage-stats permission to check, so access is reported as
        // granted.
        if (Build.VERSION.SDK_INT < 21) {
            return true;
        } else {
            return hasRecentUsageStats(context);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasRecentUsageStats(Context context) {
        boolean isGranted = false;
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                long current = System.currentTimeMillis();
                // A non-empty result for the last hour counts as access being granted. An empty or
                // null list, or any exception, reports false.
                List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, current - DateUtils.HOUR_IN_MILLIS, current);
                if (usageStatsList == null || usageStatsList.isEmpty()) {
                    isGranted = false;
                } else {
                    isGranted = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isGranted;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String getForegroundActivity(Context context) {
        String activity = "";
        // Below API 21 the empty string is returned, which the monitor skips.
        if (Build.VERSION.SDK_INT < 21) {
            activity = "";
        } else {
            // Last package and class moved to the foreground within the past hour
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            UsageEvents usageEvents = usageStatsManager.queryEvents(System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS, System.currentTimeMillis());
            String packageName = "";
            String className = "";
            // Every event in the hour is scanned, and only the last MOVE_TO_FOREGROUND one is
            // kept. With no such event the result is a single space.
            while (usageEvents.hasNextEvent()) {
                // A fresh Event is filled by each getNextEvent call.
                UsageEvents.Event event = new UsageEvents.Event();
                usageEvents.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    packageName = event.getPackageName();
                    className = event.getClassName();
                }
            }
            // For example, package "com.foo.app" and class "com.foo.app.MainActivity" give
            // "com.foo.app com.foo.app.mainactivity".
            activity = packageName + " " + className;
            activity = activity.toLowerCase();
        }
        return activity;
    }
}
