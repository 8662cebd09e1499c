/*
 * Treats the ROM as Oppo's when the system property ro.build.version.opporom is non-empty.
 */
package com.tencent.qqpimsecure.plugin.locker.common;

import android.os.SystemProperties;
import android.text.TextUtils;

public class SystemUtils {

    public static boolean isOppoRom() {
        boolean opporom = false;

        // Any failure while reading the property leaves the result false.
        try {
            String opporomVersionString = SystemProperties.get("ro.build.version.opporom");

            if (!TextUtils.isEmpty(opporomVersionString)) {
                opporom = true;
            }
        } catch (Exception e) {
        }
        return opporom;
    }
}
