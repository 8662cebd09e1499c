/*
 * Calls the static getWindowSession of the window manager global through reflection and treats a
 * null session as failure; a missing class or method also throws to the caller.
 */
package com.tencent.qqpimsecure.plugin.locker.common.permission;

/**
 * Opens the process's window session before the lock window is added; throws when the system
 * has none to give.
 */
public class WindowSessionHook {

    public void hookSession() throws Exception {
        Object session = Class.forName("android.view.WindowManagerGlobal").getMethod("getWindowSession").invoke(null);
        if (session == null) {
            throw new IllegalStateException("no window session");
        }
    }
}
