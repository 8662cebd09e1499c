package com.tencent.qqpimsecure.plugin.locker;

import android.content.Intent;
import android.view.View;

import host.HostExample;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.Callable;

import meri.pluginsdk.PluginContext;
import tcs.StatReporter;

/**
 * Boots the host and both plugin halves before each test, as the start does. The plugin keeps
 * its state in singletons; they are cleared after each test, since Robolectric keeps classes
 * loaded across tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class LockerTestCase {
    static final String[] SINGLETONS = {
            "fg.PiLocker", "bg.PiLockerUD", "bg.LockerManager", "bg.pedometer.StepCounter", "bg.pedometer.StepDataManager",
            "common.LockerPlugin", "common.UsageStatsHelper", "common.TopActivityMonitor", "common.permission.PermissionGuide",
            "common.view.AlphaWallpaper", "common.widget.focusmode.FocusModeConfig", "common.widget.focusmode.FocusManager",
            "common.widget.notification.NotificationMonitor",
            ".LockerPrefs", ".PstimeStore", ".ViewManager", ".LocationGuide", ".LocationCache", ".StepGuide", ".UsageStore",
            ".PermissionListPage", ".LocationSettingsPage", "com.tencent.server.fore.StandardActivity",
    };

    protected PluginContext context;

    @Before
    public void bootHost() throws Exception {
        beforeBoot();
        context = HostExample.boot(null);
    }

    /** What the system gives before the plugin starts. */
    protected void beforeBoot() throws Exception {
    }

    @After
    public void clearSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name.startsWith(".") ? "locker" + name
                    : name.startsWith("com.") ? name : "com.tencent.qqpimsecure.plugin.locker." + name);
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()
                        && !field.getType().isArray() && !field.getType().getName().endsWith("CompatImpl")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        StatReporter.reports.clear();
        Field registrations = tcs.NotificationListenerApi.class.getDeclaredField("registrations");
        registrations.setAccessible(true);
        ((List<?>) registrations.get(null)).clear();
    }

    protected static void idle() {
        HostExample.idle();
    }

    protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return HostExample.waitFor(condition);
    }

    protected static List<View> windows() {
        return HostExample.windows();
    }

    protected static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }
}
