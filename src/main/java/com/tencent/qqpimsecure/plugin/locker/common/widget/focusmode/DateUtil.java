/*
 * Measures the screen for the lock screen and compares calendar days. The full display height is
 * read once from the window manager, and the navigation bar height is added on every brand except
 * "Meizu". That sum is cached for the life of the process. getMaxHeight and getMinHeight then
 * compare it with DisplayConfig.screenHeight and pick the larger or the smaller. Whether a
 * navigation bar exists comes from the framework's resource flag, which the qemu.hw.mainkeys
 * system property can override; without the flag, it comes from the absence of a permanent menu
 * key. isSameDay compares year and day-of-year.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

import tcs.DisplayConfig;

public class DateUtil {
    /**
     * -1 means not measured yet. Once set, every later call returns this value, whatever context
     * is passed.
     */
    private static int cachedHeight = -1;

    @TargetApi(13)
    private static int getFullHeight(Context context) {
        if (cachedHeight != -1)
            return cachedHeight;
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= 13) {
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getSize(size);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
            size.x = metrics.widthPixels;
            size.y = metrics.heightPixels;
        }
        // The bar height is added to the height the display reports. For example, a reported 1920
        // with a 144-pixel bar caches 2064, and later calls return 2064 without measuring again.
        return cachedHeight = (size.y + (isMeizu() ? 0 : getNavigationBarHeight(context)));
    }

    public static int getMaxHeight(Context context) {
        int fullHeight = getFullHeight(context);
        int configHeight = DisplayConfig.screenHeight;
        // For example, with a full height of 2064, a config height of 2000 gives 2064 and a config
        // height of 2100 gives 2100.
        return configHeight <= fullHeight ? fullHeight : configHeight;
    }

    public static int getMinHeight(Context context) {
        int fullHeight = getFullHeight(context);
        int configHeight = DisplayConfig.screenHeight;
        // This mirrors getMaxHeight. With a full height of 2064, a config height of 2000 gives
        // 2000, and anything above 2064 gives 2064.
        return configHeight <= fullHeight ? configHeight : fullHeight;
    }

    /**
     * This is measured on every call and not cached. It has no pre-API-13 branch, unlike
     * getFullHeight.
     */
    public static int getScreenWidth(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size.x;
    }

    /**
     * The full height, as the lock screen covers the whole screen.
     */
    public static int getScreenHeight(Context context) {
        return getMaxHeight(context);
    }

    /**
     * The band the focus view reaches beyond the screen, above and below: one screen height, so
     * its content waits above the screen until the rope is pulled.
     */
    public static int getVerticalOffset(Context context) {
        return getScreenHeight(context);
    }

    public static int getNavigationBarHeight(Context context) {
        int height = 0;
        if (hasNavigationBar(context)) {
            Resources resources = context.getResources();
            // The dimension is looked up by name in the framework package. An id of 0 means there
            // is no such resource, so the result stays 0.
            int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (id > 0)
                height = resources.getDimensionPixelSize(id);
        }
        return height;
    }

    @TargetApi(14)
    private static boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasBar;
        // When the framework flag exists, the property can override it: "1" clears the result, "0"
        // sets it, and null or any other value keeps the flag.
        if (id != 0) {
            hasBar = resources.getBoolean(id);
            String navBarOverride = getSystemMainKeys();
            if ("1".equals(navBarOverride))
                hasBar = false;
            else if ("0".equals(navBarOverride))
                hasBar = true;
        } else if (Build.VERSION.SDK_INT >= 14) {
            // Without the framework resource, a device with no permanent menu key is taken to have
            // a bar.
            hasBar = !(ViewConfiguration.get(context).hasPermanentMenuKey());
        } else
            hasBar = false;
        return hasBar;
    }

    private static String getSystemMainKeys() {
        String sysMainKeys = null;
        // Below API 19 the property is never read and null is returned, so the resource flag
        // stands.
        if (Build.VERSION.SDK_INT >= 19)
            try {
                Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                Method get = systemProperties.getDeclaredMethod("get", String.class);
                get.setAccessible(true);
                sysMainKeys = (String) get.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable t) {
                sysMainKeys = null;
            }
        return sysMainKeys;
    }

    public static boolean isMeizu() {
        // This is an exact, case-sensitive match on Build.BRAND.
        return Build.BRAND.equals("Meizu");
    }

    public static boolean isSameDay(Date d1, Date d2) {
        // Both dates go through the same default-zone calendar. Matching day numbers in different
        // years fail the year check.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d1);
        int y1 = calendar.get(Calendar.YEAR);
        int d1day = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTime(d2);
        int y2 = calendar.get(Calendar.YEAR);
        int d2day = calendar.get(Calendar.DAY_OF_YEAR);
        return y1 == y2 && d1day == d2day;
    }
}
