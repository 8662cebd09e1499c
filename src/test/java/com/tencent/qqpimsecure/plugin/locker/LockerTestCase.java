/*
 * Base class for the plugin's Robolectric tests. Each test boots the host through HostExample,
 * after an optional beforeBoot hook, and keeps the returned PluginContext in context. After each
 * test, clearSingletons nulls the static fields of the listed classes and empties the stat reports
 * and notification listener registrations, so the next boot starts fresh. The remaining helpers
 * wrap HostExample's idling, waiting and window listing. They also walk view trees to find views,
 * settings rows and their texts in pages opened through StandardActivity.
 */
package com.tencent.qqpimsecure.plugin.locker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.server.fore.StandardActivity;

import host.HostExample;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import meri.pluginsdk.PluginContext;
import tcs.StatReporter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Boots the host and both plugin halves before each test, as the start does. The plugin keeps
 * its state in singletons; they are cleared after each test, since Robolectric keeps classes
 * loaded across tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class LockerTestCase {
    /**
     * An entry starting with "." is in package locker, one starting with "com." is a full name,
     * and any other lives under the plugin's base package; e.g. ".ViewManager" resolves to
     * locker.ViewManager.
     */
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
        // beforeBoot runs first, so a subclass can set up the system state the plugin reads while
        // booting.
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
                // Only reassignable static reference fields are nulled. Finals, primitives,
                // arrays, strings and types whose name ends in CompatImpl are left alone. A
                // singleton's instance field becomes null, so the next getInstance builds a fresh
                // object.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()
                        && !field.getType().isArray() && field.getType() != String.class && !field.getType().getName().endsWith("CompatImpl")) {
                    // setAccessible allows private fields such as instance to be written.
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Stat reports and listener registrations are static lists rather than singletons, so they
        // are emptied directly.
        StatReporter.reports.clear();
        // The registrations field is reached by reflection and must hold a List; emptying it keeps
        // one test's listeners from firing in the next.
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
        // idle after sending lets the queued receivers run before the test checks results.
        idle();
    }

    protected static <T extends View> T find(View view, Class<T> type) {
        // Depth first in child order, checking the view itself before its children; returns the
        // first view of the type, or null when there is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text views under the view, in order. */
    protected static List<TextView> texts(View view, List<TextView> into) {
        if (view instanceof TextView) {
            into.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /** The row whose title is the string, as the settings list shows it. */
    protected static View row(Activity page, int title) {
        for (TextView view : texts(page.getWindow().getDecorView(), new ArrayList<TextView>())) {
            if (view.getText().toString().equals(page.getString(title))) {
                // The title is expected two levels below the row view, as the settings list lays
                // it out; the first matching text wins.
                return (View) view.getParent().getParent();
            }
        }
        return null;
    }

    /** The texts of the row, one after the other. */
    protected static String rowText(Activity page, int title) {
        StringBuilder all = new StringBuilder();
        for (TextView view : texts(row(page, title), new ArrayList<TextView>())) {
            // Each text is followed by '|'; e.g. a row with title "A" and value "On" gives
            // "A|On|".
            all.append(view.getText()).append('|');
        }
        return all.toString();
    }

    protected static Intent started() {
        // Takes the next activity intent Robolectric recorded, or null when none was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static Activity open(Intent intent) {
        // setup drives the activity through create, start and resume, and idle then runs any
        // posted work.
        Activity activity = Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    protected static Activity openPage(int id) {
        // The page id travels to StandardActivity as the "pivid" extra.
        return open(new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class).putExtra("pivid", id));
    }

    /** A request to a plugin half. */
    protected static Bundle todo(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("todo", code);
        return bundle;
    }

    /** The locker hides, then the screen goes off and on again. */
    protected static void relock() {
        com.tencent.qqpimsecure.plugin.locker.bg.LockerManager.getInstance().hideLocker(false);
        // Idling between the hide and the lock lets the hide finish before the screen goes off and
        // on.
        idle();
        HostExample.lock();
    }
}
