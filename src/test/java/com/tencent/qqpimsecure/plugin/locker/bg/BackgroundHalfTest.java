package com.tencent.qqpimsecure.plugin.locker.bg;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.tencent.qqpimsecure.plugin.locker.LockerTestCase;
import com.tencent.qqpimsecure.plugin.locker.common.view.ContentView;
import com.tencent.qqpimsecure.plugin.locker.common.view.MainGuideView;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.FocusGuideView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import host.HostExample;
import locker.LockerPrefs;
import meri.service.conch.ConchService;
import tcs.ConchArgs;
import tcs.DatabaseService;
import tcs.ProviderDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundHalfTest extends LockerTestCase {

    /**
     * True when any window's root is a ContentView, which the tests take as the lock screen being
     * up; an empty window list gives false.
     */
    static boolean locked() {
        for (View window : windows()) {
            if (window instanceof ContentView) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the windows whose root is an instance of type, such as a guide view; gives 0 when
     * none match.
     */
    static int count(Class<?> type) {
        int n = 0;
        for (View window : windows()) {
            n += type.isInstance(window) ? 1 : 0;
        }
        return n;
    }

    /**
     * Most tests call this first, because the screen-off path shows nothing while the locker is
     * disabled.
     */
    static void lockerOn() {
        LockerPrefs.getInstance().setLockerEnabled(true);
    }

    @Test
    public void startCreatesTablesAndViewsAndListens() {
        ProviderDatabase db = ((DatabaseService) context.getService(9)).openDatabase("QQSecureProvider");
        // Opening a cursor on each table and closing it at once checks that startup created every
        // table.
        for (String table : new String[] {"pedometer", "l_phu", "l_city", "l_weather", "l_usage"}) {
            db.rawQuery("select * from " + table).close();
        }
        assertNotNull(LockerManager.getInstance().getLockerView());
        assertNotNull(LockerManager.getInstance().getFocusModeView());
        // A push of command 837 with no arguments must be accepted, which shows that the plugin
        // took that command at start.
        assertTrue(((ConchService) context.getService(17)).push(push(837)));
        Application app = RuntimeEnvironment.getApplication();
        // Receivers for screen-off and phone-state intents must already be registered on the
        // application after start.
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)).isEmpty());
    }

    @Test
    public void lockScreenShowsAtScreenOffAndHidesOnRequest() {
        // The locker is still disabled here, so a screen-off broadcast must leave no ContentView
        // window.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse("locker off: nothing shows", locked());

        lockerOn();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(locked());
        // Screen-on leaves the lock screen in place.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(locked());

        // The asynchronous request removes the lock view and the synchronous request 22347789
        // brings it back; idle lets the posted work run before each check.
        PiLockerUD.getInstance().handleAsyncRequest(todo(22347780), null);
        idle();
        assertFalse(locked());
        PiLockerUD.getInstance().handleRequest(todo(22347789), new Bundle());
        idle();
        assertTrue(locked());
    }

    @Test
    public void aFailedAttachIsTriedAgainAtTheNextShow() {
        LockerManager manager = LockerManager.getInstance();
        // Keeps the real manager so that the proxy can forward calls to it once addView is
        // permitted.
        WindowManager real = manager.windowManager;
        // A one-element array, so the lambda can read a flag that the test flips later.
        boolean[] permitted = {false};
        // While the flag is false, the proxy throws BadTokenException from addView to mimic a
        // refused overlay; every other method is forwarded to the real manager unchanged.
        manager.windowManager = (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addView") && !permitted[0]) {
                        throw new WindowManager.BadTokenException("permission denied for this window type");
                    }
                    return method.invoke(real, args);
                });
        // The content view is read before the first show, so the same instance can be checked
        // after both attempts.
        View content = manager.contentView;
        HostExample.lock();
        // The first lock leaves the view detached without an exception reaching the test. The
        // second lock is allowed, and it must attach the view, so a failed attach is not treated
        // as done.
        assertFalse(content.isAttachedToWindow());
        permitted[0] = true;
        HostExample.lock();
        assertTrue(content.isAttachedToWindow());
    }

    static long monitors() {
        // Counts live threads named TopActivityMonitor across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("TopActivityMonitor")).count();
    }

    /**
     * Polls the condition up to 50 times, sleeping 100 ms and running the main looper between
     * tries, so it waits about 5 s at most. The final call decides the result, so a condition that
     * becomes true on the last try still passes.
     */
    static boolean passes(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 50 && !condition.call(); i++) {
            Thread.sleep(100);
            idle();
        }
        return condition.call();
    }

    @Test
    public void aVideoCallOverAProtectedAppHidesTheLockerThroughOnePoller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A top task plus a usage record covering the last minute make the shown package look
        // foreground and usage access look granted.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.tencent.mm").setFirstTimeStamp(now - 60000).setLastTimeStamp(now).build());
        HostExample.lock();
        assertTrue(locked());

        // A foreground event for the video activity one second ago must make the background poller
        // hide the locker, so passes waits for that.
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.tencent.mm").setTimeStamp(now - 1000)
                .setClass("com.tencent.mm.plugin.voip.ui.VideoActivity").setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        assertTrue(passes(() -> !locked()));
        // A later foreground event for the launcher activity ends the call, so the next lock shows
        // again.
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.tencent.mm").setTimeStamp(now)
                .setClass("com.tencent.mm.ui.LauncherUI").setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        HostExample.lock();
        assertTrue(locked());
        // The sleep gives a stopped poller time to end; exactly one TopActivityMonitor thread may
        // remain, not one per show.
        Thread.sleep(2500);
        assertEquals("the stopped poller ends", 1, monitors());
        // Hides the lock screen that the second lock showed before the test ends.
        LockerManager.getInstance().hideLocker(false);
    }

    @Test
    public void callsAndAlarmsHideTheLockerUntilTheyEnd() {
        lockerOn();
        HostExample.lock();
        // A ringing call hides the locker, and a show request made while ringing is ignored; the
        // idle state restores the locker.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse(locked());
        PiLockerUD.getInstance().handleRequest(todo(22347789), new Bundle());
        idle();
        assertFalse("no show during a call", locked());
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(locked());

        // The alarm-alert and alarm-done broadcasts hide and restore the locker in the same way.
        broadcast(new Intent("com.android.deskclock.ALARM_ALERT"));
        assertFalse(locked());
        broadcast(new Intent("com.android.deskclock.ALARM_DONE"));
        assertTrue(locked());
    }

    @Test
    public void dragUpUnlocksAndShortDragSettlesBack() throws Exception {
        lockerOn();
        HostExample.lock();
        View lock = LockerManager.getInstance().getLockerView();
        // Per the assertion message, this first gesture is the short slow drag that must snap
        // back. waitFor with a condition that never holds is used only to let time pass before the
        // check.
        HostExample.drag(lock, 360, 800, 700, 10, 1000);
        waitFor(() -> false);
        assertTrue("a short slow drag settles back", locked());

        // The second gesture must unlock, so waitFor watches for the ContentView to disappear.
        HostExample.drag(lock, 360, 1000, 200, 10, 200);
        assertTrue(waitFor(() -> !locked()));
    }

    @Test
    public void cameraCornerAndSettingsGearAskTheForegroundHalf() {
        lockerOn();
        HostExample.lock();
        View lock = LockerManager.getInstance().getLockerView();
        // A drag starting at (700, 1260) on the lock view must start the still-image camera
        // action.
        HostExample.drag(lock, 700, 1260, 300, 10, 300);
        Intent camera = started();
        assertEquals("android.media.action.STILL_IMAGE_CAMERA", camera.getAction());

        // openPage(1) must start an intent with pivid 22351883 that carries the 1 as from_page.
        LockerManager.getInstance().openPage(1);
        Intent settings = started();
        assertEquals(22351883, settings.getIntExtra("pivid", 0));
        assertEquals(1, settings.getIntExtra("from_page", -1));
    }

    @Test
    public void guidesShowOnceEach() throws Exception {
        lockerOn();
        HostExample.lock();
        // The main guide appears on the first show; after hiding and locking again, none may
        // appear.
        assertTrue(waitFor(() -> count(MainGuideView.class) == 1));
        LockerManager.getInstance().hideLocker(false);
        idle();
        HostExample.lock();
        waitFor(() -> false);
        assertEquals(0, count(MainGuideView.class));

        // The focus guide likewise appears with the first focus mode and not with the second.
        LockerManager.getInstance().getFocusModeView().showFocusMode(false);
        assertEquals(1, count(FocusGuideView.class));
        LockerManager.getInstance().hideLocker(false);
        idle();
        HostExample.lock();
        LockerManager.getInstance().getFocusModeView().showFocusMode(false);
        assertEquals(0, count(FocusGuideView.class));
    }

    /**
     * Builds a push of command cmdId whose params are the serialized ConchArgs list of args; with
     * no args the list is empty.
     */
    static ConchService.ConchPushInfo push(int cmdId, String... args) {
        ConchArgs conchArgs = new ConchArgs();
        conchArgs.args = new ArrayList<String>(Arrays.asList(args));
        ConchService.ConchPushInfo info = new ConchService.ConchPushInfo();
        info.command = new ConchService.Conch();
        info.command.cmdId = cmdId;
        info.command.params = conchArgs.toByteArray();
        return info;
    }

    @Test
    public void conchPushSetsTheOutsideGuideLimits() {
        ConchService conch = (ConchService) context.getService(17);
        LockerPrefs prefs = LockerPrefs.getInstance();
        // Two hours becomes 2 × 3,600,000 = 7,200,000 ms, while 30 and 4 are stored as given.
        conch.push(push(837, "2", "30", "4"));
        assertEquals(7200000L, prefs.getOutsideUsageTime());
        assertEquals(30, prefs.getOutsideUnlockTimes());
        assertEquals(4L, prefs.getOutsideGuideFreq());
        // Each push that carries arguments adds one entry to conch.results.
        assertEquals(1, conch.results.size());

        // 0 is not positive and x is not a number, so both stored values stay as they were; the
        // push still adds a result, which brings the count to 2.
        conch.push(push(837, "0", "x"));
        assertEquals("values that are not positive change nothing", 7200000L, prefs.getOutsideUsageTime());
        assertEquals(30, prefs.getOutsideUnlockTimes());
        // A single argument sets the usage time: 3 × 3,600,000 = 10,800,000 ms.
        conch.push(push(837, "3"));
        assertEquals(10800000L, prefs.getOutsideUsageTime());
        assertEquals(3, conch.results.size());

        // With no arguments nothing is added to the results, and command 838 is refused with
        // false.
        conch.push(push(837));
        assertEquals("no arguments: no result report", 3, conch.results.size());
        assertFalse("other commands are not the plugin's", conch.push(push(838, "5")));
    }

    @Test
    public void reportsWaitForThePluginInfoAndDropWithoutIt() throws Exception {
        PiLockerUD bg = PiLockerUD.getInstance();
        // The report is recorded as the id, a colon, 1, and then the integers, all joined by
        // semicolons.
        bg.reportWithIntegers(264728, new ArrayList<Integer>(Arrays.asList(0, 2)));
        assertTrue(waitFor(() -> tcs.StatReporter.reports.contains("264728:1;0;2")));
        // Without plugin info and without a foreground context, the simple report must never reach
        // StatReporter, even after waiting.
        bg.pluginInfo = null;
        context.foreground = null;
        bg.reportSimple(264723);
        waitFor(() -> false);
        assertFalse(tcs.StatReporter.reports.contains("264723:1"));
    }

    @Test
    public void requestsAndTodos() {
        Bundle out = new Bundle();
        // handleTodo returns -3 when there is no output bundle; with a bundle it returns 0 and
        // sets used_result in it.
        assertEquals(-3, PiLockerUD.getInstance().handleTodo(27, todo(27), null));
        assertEquals(0, PiLockerUD.getInstance().handleTodo(27, todo(27), out));
        assertTrue(out.getBoolean("used_result"));

        // Request 22347783 marks the wallpaper dirty, and the next show reloads the wallpaper and
        // clears the flag.
        PiLockerUD.getInstance().handleRequest(todo(22347783), new Bundle());
        assertTrue(LockerManager.getInstance().wallpaperDirty);
        lockerOn();
        HostExample.lock();
        assertFalse("the next show reloads the wallpaper", LockerManager.getInstance().wallpaperDirty);
    }
}
