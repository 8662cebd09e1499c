/*
 * Static helpers whose only shared state is two constant name lists. They cover package and
 * activity name checks, device state read from system services, scroll-view measurements,
 * statistics reporting, and closing streams without throwing.
 */
package com.tencent.qqpimsecure.plugin.locker.common;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ScrollView;

import java.io.Closeable;
import java.util.Arrays;

import meri.pluginsdk.PluginContext;
import tcs.StatReporter;

/**
 * Device checks and small helpers shared by the lock screen and the pages.
 */
public class SecurityUtil {

    /** Apps whose coming on top hides the locker: the video-call apps. */
    private static final String[] protectedPackages = {"com.tencent.mm", "com.tencent.mobileqq"};

    /** Their video-call screens, as matched against the foreground "package class" text. */
    public static final String[] videoCallActivities = {"com.tencent.mm.plugin.voip.ui.VideoActivity", "com.tencent.av.ui.VideoInviteFull"};

    public static boolean isProtectedPackage(String packageName) {
        // An exact, case-sensitive match; null is never in the list, so it gives false.
        return Arrays.asList(protectedPackages).contains(packageName);
    }

    public static boolean isSamsungG7108V(Context context) {
        // Compares Build.MODEL ignoring case; the context is not used.
        return "SM-G7108V".equalsIgnoreCase(Build.MODEL);
    }

    /** Whether the system lock screen asks for a PIN, pattern or password. */
    public static boolean isDeviceSecured(Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
    }

    public static boolean hasSim(Context context) {
        // Only the ready state counts, so an absent, locked or not yet ready SIM gives false.
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /** Before API 19 there are no immersive system UI flags. */
    public static boolean isLegacyAndroid() {
        return Build.VERSION.SDK_INT < 19;
    }

    /** Whether the content is taller than the scroll view shows. */
    public static boolean isScrollable(ScrollView view) {
        // Compares the first child's height with the space inside the padding: an 800 px view with
        // 20 px padding at top and bottom shows 760 px, so a 761 px child is scrollable.
        return view != null && view.getChildCount() > 0
                && view.getChildAt(0).getHeight() > view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
    }

    /** Whether the scroll view can still scroll further down. */
    public static boolean canScrollDown(ScrollView view) {
        // Direction 1 means toward the bottom of the content.
        return view != null && view.canScrollVertically(1);
    }

    /** Clipping paths need software drawing on older hardware rendering. */
    public static void useSoftwareLayer(View view) {
        if (view != null) {
            // A null paint makes the layer use its default paint.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public static void report(PluginContext context, int id) {
        StatReporter.report(context, id, 4);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Any exception from close is swallowed, including unchecked ones.
                closeable.close();
            } catch (Exception e) {
                // nothing more to do with a stream that cannot close
            }
        }
    }
}
