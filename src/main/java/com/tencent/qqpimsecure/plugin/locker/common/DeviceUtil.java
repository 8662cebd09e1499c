/*
 * Reads the per-app heap limit, in megabytes, from the ActivityManager of the given context.
 */
package com.tencent.qqpimsecure.plugin.locker.common;

import android.app.ActivityManager;
import android.content.Context;

public class DeviceUtil {

    /** The memory this app may use, in MB. */
    public static int getAppMemoryClass(Context context) {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }
}
