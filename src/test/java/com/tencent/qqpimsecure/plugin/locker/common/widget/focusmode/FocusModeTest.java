/*
 * Robolectric tests drive the lock screen's focus mode through simulated touches, phone-state
 * broadcasts and plugin requests, then check the focus manager's session counters and the texts of
 * the focus and detail views. Each test starts from the locked screen that the @Before method
 * builds, and keeps the manager singleton and the focus view it finds there. Time is faked by
 * pass(), which moves the manager's focusStartTime backward. A following tickNow() lets the
 * manager credit whole units, and idle() lets the main looper deliver the resulting view updates.
 * That order matters: a view read before idle() can still show the old values.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.tencent.qqpimsecure.plugin.locker.LockerTestCase;
import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.bg.LockerManager;
import com.tencent.qqpimsecure.plugin.locker.bg.PiLockerUD;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import host.HostExample;
import locker.LockerPrefs;
import locker.PstimeStore;
import tcs.StatReporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FocusModeTest extends LockerTestCase {
    /**
     * Milliseconds in one day, 86,400,000. Setting a stored day this far back makes the code under
     * test see the next call as happening on a new day.
     */
    static final long DAY = 24 * 3600 * 1000L;
    FocusManager manager;
    FocusModeView focusView;

    @Before
    public void lockScreen() {
        // the tips wait five seconds after a tap; the test clock starts near 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Stored before HostExample.lock() so the lock screen is built with this preference
        // already set.
        LockerPrefs.getInstance().setShowMainGuide(true);
        HostExample.lock();
        manager = FocusManager.getInstance();
        focusView = LockerManager.getInstance().getFocusModeView();
    }

    /** A finger on the lock window, from one y to another, at the rope's x. */
    void touchRope(float toY) {
        // Events go to the focus view's parent window rather than to the view itself, so the
        // window's own touch handling decides what the gesture is.
        View window = (View) focusView.getParent();
        // x is the horizontal centre of anchorView; for example, a left of 300 and a width of 40
        // give 320.
        float x = focusView.anchorView.getLeft() + focusView.anchorView.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 40, 0));
        // When toY equals the down position of 40, the move is skipped and the gesture is a plain
        // tap: down and up at the same point.
        if (toY != 40) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
        }
        // The up event comes 200 ms after the down and shares its down time t, so all three events
        // form one gesture.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    void enterFocus() {
        // A pull from y 40 down to 900, which the tests use to start focus mode.
        touchRope(900);
    }

    /** Moves the unit's start back, as if that much time had passed. */
    void pass(long millis) {
        // Elapsed time grows only when the manager next looks at the clock, so pass() must be
        // followed by tickNow() or by looper time before anything is read.
        manager.focusStartTime -= millis;
    }

    @Test
    public void tapFlipsTheRopeOnceAndPullingEntersFocusMode() {
        // A one-element array lets the lambda change the count.
        final int[] clicks = {0};
        focusView.ropeContainer.setOnClickListener(v -> clicks[0]++);
        touchRope(40);
        assertEquals(1, clicks[0]);
        assertFalse(manager.isRunning());

        enterFocus();
        assertTrue(manager.isRunning());
        assertTrue(focusView.focusMode);
        // The timer shows 25:00, or 24:59 if a second has already passed by the time it is read.
        assertTrue(focusView.timerView.getText().toString().matches("25:00|24:59"));
        assertEquals("0", focusView.plantCountText.getText().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cb), focusView.tipsText.getText().toString());
    }

    @Test
    public void eachUnitWatersThePlantAndANewDayGrowsIt() {
        enterFocus();
        pass(FocusManager.INTERVAL + 60000);
        manager.tickNow();
        idle();
        FocusModeConfig config = FocusModeConfig.getInstance();
        assertEquals(1, manager.getSession().sessionIntervals);
        assertEquals(1, config.getTotalWater());
        assertEquals(1, config.getLastDayWater());
        assertEquals(FocusManager.INTERVAL, config.getTotalFocus());
        assertEquals("the first watered day passes stage 0", 1, manager.getFocusItem(0).getCurrentValue());
        assertEquals("1", focusView.plantCountText.getText().toString());
        assertTrue("the remainder carries over", manager.getElapsed() >= 60000);

        // A second unit on the same day raises the total water to 2, but the plant item's total
        // stays 0 because one day is counted once.
        pass(FocusManager.INTERVAL);
        manager.tickNow();
        idle();
        assertEquals(2, config.getTotalWater());
        assertEquals("one day counts once", 0, manager.getFocusItem(0).getTotal());

        for (int day = 1; day <= 2; day++) {
            // Each loop moves the last water day back a day, so the next credited unit falls on a
            // new day. After two such days, item 0 reaches current value 2.
            config.setLastWaterDay(System.currentTimeMillis() - DAY);
            pass(FocusManager.INTERVAL);
            manager.tickNow();
            idle();
        }
        assertEquals("stage 1 needs two days", 2, manager.getFocusItem(0).getCurrentValue());
        assertEquals(0, manager.getFocusItem(0).getTotal());
    }

    @Test
    public void swipeUpOpensTheDetailPageThatStopsOrReturns() throws Exception {
        enterFocus();
        View window = (View) focusView.getParent();
        HostExample.drag(window, 360, 1000, 300, 5, 200);
        FocusModeDetailView detail = LockerManager.getInstance().getFocusDetailView(false);
        // The test sets isFromFocus itself rather than relying on the swipe to set it.
        detail.isFromFocus = true;
        assertTrue(detail.isShowing());
        assertEquals(View.VISIBLE, detail.focusControls.getVisibility());
        pass(61000);
        // Idling 1.1 s of looper time lets the detail page's pending timer callbacks run, so its
        // texts reflect the 61 s just passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue("the texts follow the clock", detail.timerText.getText().toString().startsWith("1"));

        detail.actionButton.performClick();
        idle();
        assertTrue(focusView.isShowing());
        assertTrue(manager.isRunning());

        HostExample.drag(window, 360, 1000, 300, 5, 200);
        // The condition never holds, so waitFor runs its full wait, which gives the detail page
        // time to show again before the buttons are used.
        waitFor(() -> false);
        long before = manager.getSession().getTotalFocus();
        pass(600000);
        detail.stopButton.performClick();
        idle();
        assertFalse(manager.isRunning());
        // Ten minutes passed within an unfinished unit must still be added to the total focus when
        // focus mode is stopped.
        assertTrue("the unfinished unit is added", manager.getSession().getTotalFocus() - before >= 600000);
        assertTrue(StatReporter.reports.contains("264541"));
        assertTrue(windows().isEmpty());
    }

    @Test
    public void callsSuspendFocusAndUnlockingStopsIt() {
        enterFocus();
        pass(300000);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(manager.isRunning());
        assertTrue(manager.paused);
        assertEquals(1, manager.getSession().status);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", TelephonyManager.EXTRA_STATE_IDLE));
        assertFalse(manager.paused);
        assertTrue(focusView.focusMode);
        // No time passes during the call, so elapsed stays at the five minutes passed before it.
        // The 310,000 ms upper bound leaves room for real clock drift.
        assertTrue("paused time does not count", manager.getElapsed() >= 300000 && manager.getElapsed() < 310000);

        // Unlocking ends focus mode.
        LockerManager.getInstance().hideLocker(false);
        idle();
        assertFalse(manager.isRunning());
    }

    @Test
    public void lockStateDetailPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = "com.example.game";
        // The package is installed so that the detail page can resolve the app named in the usage
        // stats.
        shadowOf(app.getPackageManager()).installPackage(game);
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.game").setFirstTimeStamp(now - 3600000).setLastTimeStamp(now)
                .setTotalTimeInForeground(1800000).build());

        // The screen is unlocked first, so the request opens the detail page in its lock state,
        // with isFromFocus false and lockControls visible.
        LockerManager.getInstance().hideLocker(false);
        idle();
        PiLockerUD.getInstance().handleRequest(todo(22347779), new Bundle());
        idle();
        final FocusModeDetailView detail = LockerManager.getInstance().getFocusDetailView(false);
        assertTrue(detail.isShowing());
        assertFalse(detail.isFromFocus);
        assertEquals(View.VISIBLE, detail.lockControls.getVisibility());
        final GridView apps = (GridView) detail.findViewById(R.id.az);
        // waitFor polls until the grid's adapter holds the single installed app.
        assertTrue(waitFor(() -> apps.getAdapter().getCount() == 1));
        assertEquals("30分钟", ((TextView) apps.getAdapter().getView(0, null, apps).findViewById(R.id.b)).getText().toString());

        detail.findViewById(R.id.ae).performClick();
        // Nine presses of ai bring the shown goal to 10, where the limit hint appears. One press
        // of ah then brings it to 9, which the aj press stores.
        for (int i = 0; i < 9; i++) {
            detail.findViewById(R.id.ai).performClick();
        }
        assertEquals("10", detail.goalValueText.getText().toString());
        assertEquals(View.VISIBLE, detail.goalLimitHint.getVisibility());
        detail.findViewById(R.id.ah).performClick();
        detail.findViewById(R.id.aj).performClick();
        assertEquals(9, FocusModeConfig.getInstance().getPhoneUseTimeGoal());

        detail.findViewById(R.id.a9).performClick();
        Intent settings = started();
        // The settings intent carries from_page 2, the value ForegroundHalfTest passes back
        // through request 22347781.
        assertEquals(2, settings.getIntExtra("from_page", 0));
        detail.findViewById(R.id.a8).performClick();
        waitFor(() -> false);
        assertTrue(LockerManager.getInstance().getLockerView().isShowing());

        // The screen is locked again and the detail page reopened, so its action button starts
        // focus mode.
        HostExample.lock();
        LockerManager.getInstance().showFocusDetail(false, false, false, false);
        detail.actionButton.performClick();
        idle();
        assertTrue("start focus", manager.isRunning());
    }

    @Test
    public void requestsFinishAndExtendFocus() {
        enterFocus();
        // After one full interval, request 22347794 returns result true, and the session holds one
        // credited unit.
        pass(FocusManager.INTERVAL);
        Bundle out = new Bundle();
        PiLockerUD.getInstance().handleRequest(todo(22347794), out);
        idle();
        assertTrue(out.getBoolean("result"));
        assertEquals(1, manager.getSession().sessionIntervals);

        long end = manager.getSession().getEndTime();
        out = new Bundle();
        PiLockerUD.getInstance().handleRequest(todo(22347795), out);
        assertTrue(out.getBoolean("result"));
        // Request 22347795 moves the session's end time later by exactly 3,600,000 ms (one hour).
        assertEquals(end + 3600000L, manager.getSession().getEndTime());
    }

    @Test
    public void phoneUseFromUnlockToLockIsStoredPerDay() throws Exception {
        LockerManager.getInstance().hideLocker(false);
        idle();
        // Twenty minutes unlocked is 1,200,000 ms of phone use, recorded when the screen locks
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        HostExample.lock();
        FocusSession session = manager.getSession();
        assertTrue(session.getPhoneUseTime() >= 1200000);
        GregorianCalendar monday = new GregorianCalendar();
        // Converts the calendar's weekday to an index where Monday is 0. SUNDAY (1) gives (1 + 5)
        // % 7 = 6, and MONDAY (2) gives 0.
        int day = (monday.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        assertTrue(waitFor(() -> manager.getWeekPstime()[day] >= 1200000));

        // Moving the last day back a day makes checkDayRollover start a new day. The phone use
        // restarts at 0, and the previous 20-minute day counts as one goal day.
        FocusModeConfig.getInstance().setLastDay(System.currentTimeMillis() - DAY);
        manager.checkDayRollover();
        assertEquals("a new day starts from 0", 0, session.getPhoneUseTime());
        assertEquals("a day under the goal counts", 1, session.getGoalDays());
    }

    @Test
    public void unitsAreCreditedOnlyWhenComplete() {
        // The callback ignores both events, because this test reads only the manager's counters.
        manager.setCallback(new FocusCallback() {
            public void onCountChanged(int plus, int total) {
            }

            public void onReset() {
            }
        });
        // 1,000 ms short of a unit credits nothing, even without enterFocus.
        pass(FocusManager.INTERVAL - 1000);
        manager.tickNow();
        idle();
        assertEquals(0, manager.getSession().sessionIntervals);
        // The total passed is now 2 × INTERVAL, so two whole units are credited, and the remainder
        // is less than one INTERVAL.
        pass(FocusManager.INTERVAL + 1000);
        manager.tickNow();
        idle();
        assertEquals("two whole units", 2, manager.getSession().sessionIntervals);
        assertTrue(manager.getElapsed() < FocusManager.INTERVAL);

        // Stopping focus mode clears both the unit count and the elapsed time.
        manager.stopFocusMode();
        assertEquals(0, manager.getSession().sessionIntervals);
        assertEquals(0, manager.getElapsed());
    }
}
