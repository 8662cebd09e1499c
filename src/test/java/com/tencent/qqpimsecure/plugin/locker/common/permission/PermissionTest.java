/*
 * Checks the permission guide: which permissions count as missing, the guide card shown on the
 * lock screen, the permission list page at pivid 22351932, and the one-tap guide that walks
 * through the settings pages. beforeBoot prepares the starting permission state before the plugin
 * starts. Tests tap views by dispatching touch events to the window root. They read windows and
 * started intents through LockerTestCase helpers and check the StatReporter record that each step
 * leaves.
 */
package com.tencent.qqpimsecure.plugin.locker.common.permission;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.qqpimsecure.plugin.locker.LockerTestCase;
import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.bg.LockerManager;
import com.tencent.qqpimsecure.plugin.locker.common.widget.notification.PermissionGuideContainer;
import com.tencent.server.fore.StandardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.List;

import host.HostExample;
import locker.LockerPrefs;
import tcs.StatReporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PermissionTest extends LockerTestCase {

    /** Usage access is granted and the auto-start settings were opened once: only notification access is missing. */
    @Override
    protected void beforeBoot() {
        grantUsageAccess();
        // commit writes synchronously, so the flag is in place before boot.
        app().getSharedPreferences("locker_plugin", Context.MODE_PRIVATE).edit().putBoolean("WHITE_LIST_EVER_MANUAL", true).commit();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantUsageAccess() {
        long now = System.currentTimeMillis();
        // A usage record for any package within the last minute is what makes usage access look
        // granted.
        shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.app")
                        .setFirstTimeStamp(now - 60000).setLastTimeStamp(now).build());
    }

    static void secureKeyguard() {
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    static PermissionGuideContainer shownCard() {
        // Returns the guide card from the first window that holds one, or null when none does.
        for (View window : windows()) {
            PermissionGuideContainer card = find(window, PermissionGuideContainer.class);
            if (card != null) {
                return card;
            }
        }
        return null;
    }

    /** A finger taps the middle of the button, as the window sees it. */
    static void tap(View button) {
        // Coordinates come from the button's position in its window, so the touch goes through the
        // window's normal dispatch and hit testing. The up event comes 80 ms after the down with
        // the same down time, and idle runs the click that the view posts.
        View window = button.getRootView();
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void statusFlagsNameEachMissingPermission() {
        // 0x1 stands for missing notification access. Turning the auto-start flag off and securing
        // the keyguard add 0x100 and 0x10, giving 0x111. Marking the system locker as handled and
        // granting notification access drop 0x10 and 0x1, leaving 0x100.
        assertEquals(0x1, PermissionConfigs.getStatusFlags());
        LockerPrefs.getInstance().setWhiteListEverManual(false);
        secureKeyguard();
        assertEquals(0x111, PermissionConfigs.getStatusFlags());
        LockerPrefs.getInstance().setSystemLockerEverManual(true);
        HostExample.grantNotificationAccess();
        assertEquals(0x100, PermissionConfigs.getStatusFlags());
    }

    @Test
    public void guideCardOpenShowsThePermissionListAndHidesTheLocker() throws Exception {
        HostExample.lock();
        PermissionGuideContainer card = shownCard();
        assertEquals(app().getString(R.string.cq), text(card, R.id.bm));
        assertEquals(app().getString(R.string.cr), text(card, R.id.bn));
        assertEquals(app().getString(R.string.cw), text(card, R.id.bq));

        // Tapping bq empties the window list, records 264711 and 264712, stores the guide time
        // within the last minute and starts list page 22351932.
        tap(card.findViewById(R.id.bq));
        assertTrue(waitFor(() -> windows().isEmpty()));
        assertTrue(StatReporter.reports.contains("264711:1"));
        assertTrue(StatReporter.reports.contains("264712:1"));
        assertTrue(System.currentTimeMillis() - LockerPrefs.getInstance().getPermissionGuideTime() < 60000);
        assertEquals(22351932, started().getIntExtra("pivid", 0));
    }

    @Test
    public void guideCardLaterRemovesIt() {
        HostExample.lock();
        // Tapping bp removes just the card: the lock window stays, 264713 is recorded and the
        // next-show time is set to about now.
        tap(shownCard().findViewById(R.id.bp));
        assertNull(shownCard());
        assertFalse(windows().isEmpty());
        assertTrue(StatReporter.reports.contains("264713:1"));
        assertTrue(System.currentTimeMillis() - LockerPrefs.getInstance().getPermissionNextTime() < 60000);
    }

    @Test
    public void permissionListRowsOpenTheirSettingsAndBackReports() throws Exception {
        // A secure keyguard and the auto-start flag turned off make three rows missing; usage
        // access stays granted and has no row.
        secureKeyguard();
        LockerPrefs.getInstance().setWhiteListEverManual(false);
        LockerManager.getInstance().hideLocker(false);
        Activity page = openPage(22351932);
        // The page records 264714 followed by 0;1;2; and must have built row d3 before the rows
        // are read.
        assertTrue(waitFor(() -> StatReporter.reports.contains("264714:1;0;1;2;") && row(page, R.string.d3) != null));
        for (int title : new int[] {R.string.d0, R.string.d2, R.string.d3}) {
            assertTrue(rowText(page, title).contains("|" + app().getString(R.string.cy) + "|"));
        }
        assertNull("usage access is granted", row(page, R.string.d1));

        // Each row click opens its settings page and records 264715 with a number.
        row(page, R.string.d3).performClick();
        Intent autoStart = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, autoStart.getAction());
        row(page, R.string.d2).performClick();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, started().getAction());
        assertTrue(waitFor(() -> StatReporter.reports.contains("264715:1;2") && StatReporter.reports.contains("264715:1;1")));

        // Back finishes the page, records 264716:1;1;2; and shows the locker again.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertTrue(waitFor(() -> StatReporter.reports.contains("264716:1;1;2;")));
        assertFalse("the locker shows again", windows().isEmpty());
    }

    @Test
    public void oneTapGuideWalksTheSettingsAndReopensRestored() throws Exception {
        // Only the auto-start flag and notification access are missing here, so the one-tap guide
        // has two steps.
        LockerPrefs.getInstance().setWhiteListEverManual(false);
        LockerManager.getInstance().hideLocker(false);
        StandardActivity page = (StandardActivity) Robolectric.buildActivity(StandardActivity.class,
                new Intent(app(), StandardActivity.class).putExtra("pivid", 22351932)).setup().get();
        assertTrue(waitFor(() -> row(page, R.string.d3) != null));
        TextView oneTap = null;
        // The one-tap button is the TextView whose text equals string cp, searched among all of
        // the page's TextViews.
        for (TextView view : texts(page.getWindow().getDecorView(), new ArrayList<TextView>())) {
            if (view.getText().toString().equals(app().getString(R.string.cp))) {
                oneTap = view;
            }
        }
        oneTap.performClick();
        String[] steps = {Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS};
        // Each step starts its settings intent, and calling onResume, as happens on return from
        // settings, moves the guide to the next step.
        for (String step : steps) {
            assertEquals(step, started().getAction());
            PermissionGuide.getInstance(app()).onResume();
        }
        // After the last step the list page is started again for result with last_status 0x101,
        // which is the two flags that were missing: 0x1 and 0x100.
        ShadowActivity.IntentForResult restored = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(0x101, restored.intent.getIntExtra("last_status", 0));
        assertTrue(waitFor(() -> StatReporter.reports.contains("264717:1")));

        Activity second = open(restored.intent);
        assertTrue(waitFor(() -> row(second, R.string.d3) != null));
        // The reopened list gives row d0 the manual-enable hint. Back returns result 0, and
        // delivering that result to the first page finishes it too.
        assertTrue(rowText(second, R.string.d0).contains("|您可手动开启该权限|"));
        second.onBackPressed();
        assertTrue(second.isFinishing());
        assertEquals(0, shadowOf(second).getResultCode());
        shadowOf(page).receiveResult(restored.intent, 0, null);
        assertTrue(page.isFinishing());
    }
}
