/*
 * getStatusFlags ORs in one bit for each permission still missing. It reads notification access,
 * the system lock state and usage access from the system, and the auto-start state from a saved
 * preference. The open methods start the matching settings screen in a new task. PermissionGuide
 * uses both to walk the user through the missing permissions.
 */
package com.tencent.qqpimsecure.plugin.locker.common.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.SecurityUtil;
import com.tencent.qqpimsecure.plugin.locker.common.UsageStatsHelper;

import locker.LockerPrefs;
import tcs.NotificationListenerApi;

/**
 * The permissions the locker needs, as bits of a mask: 0x1 notification access, 0x10 the system
 * lock screen to turn off, 0x100 auto start, 0x1000 usage access.
 */
public class PermissionConfigs {

    /** The bits of the permissions still missing; 0 when none is. */
    public static int getStatusFlags() {
        Context context = LockerPlugin.getInstance().getPluginContext().appContext;
        int flags = 0;
        // Any access state other than 0 counts as missing.
        if (NotificationListenerApi.getAccessState() != 0) {
            flags |= 0x1;
        }
        // Example: with notification access missing, auto start never opened and everything else
        // in place, the result is 0x1 | 0x100 = 0x101.
        if (needsLockAdjust()) {
            flags |= 0x10;
        }
        // Auto start cannot be read back; it counts as done once its settings were opened.
        if (!LockerPrefs.getInstance().isWhiteListEverManual()) {
            flags |= 0x100;
        }
        if (!UsageStatsHelper.isUsageAccessGranted(context)) {
            flags |= 0x1000;
        }
        return flags;
    }

    /** A secure system lock screen shows under the locker until the user turns it off. */
    public static boolean needsLockAdjust() {
        Context context = LockerPlugin.getInstance().getPluginContext().appContext;
        // An insecure lock screen never sets the bit, and once the preference is set the bit stays
        // off even if the lock is secure.
        return SecurityUtil.isDeviceSecured(context) && !LockerPrefs.getInstance().isSystemLockerEverManual();
    }

    public static void openUsageSettings(Context context) {
        open(context, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    public static void openLockSettings(Context context) {
        open(context, new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }

    public static void openAutoStartSettings(Context context) {
        // Opens the system details page for this context's own package.
        open(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }

    private static void open(Context context, Intent intent) {
        // The new-task flag lets a context that is not an activity, such as the application
        // context that PermissionGuide holds, start the screen.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
