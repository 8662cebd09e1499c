/*
 * A single process-wide static flag that starts false; any class can read or set it.
 */
package com.tencent.qqpimsecure.plugin.locker.android.opengl;

/**
 * Set when the water surface could not be drawn, so that it is not used again.
 */
public class GLConfig {
    public static boolean glFailed = false;
}
