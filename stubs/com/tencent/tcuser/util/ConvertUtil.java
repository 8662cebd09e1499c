/*
 * Stand-in for the host's conversion helper.
 */
package com.tencent.tcuser.util;

public class ConvertUtil {
    /** The number in the text, or 0 when it is not a number. */
    public static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
