/*
 * Stand-in for the host's accessibility helper: whether the host's accessibility service can run
 * a guide script, and running one. The script's steps need that service, which is not here; the
 * stand-in reports their progress and the end.
 */
package meri.util;

import android.content.Context;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;

import meri.pluginsdk.BasePlugin;
import tcs.ActionScript;

public class AccessHelper {
    public abstract static class Callback {
        public abstract void onStart();

        public abstract void onProgress(int current, int total);

        public abstract void onFinish();
    }

    /** 0 when accessibility is on, so a guide script can run. */
    public static int getAccessState() {
        Context context = BasePlugin.getApplicationContext();
        return ((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled() ? 0 : -1;
    }

    /** Whether the host may show toast-type windows, which this system allows below API 25. */
    public static boolean isAccessGranted() {
        return Build.VERSION.SDK_INT < 25;
    }

    public static void startGuide(int id, ActionScript script, Callback callback) {
        callback.onStart();
        int total = script.actions.size();
        for (int i = 1; i <= total; i++) {
            callback.onProgress(i, total);
        }
        callback.onFinish();
    }
}
