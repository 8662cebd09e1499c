/*
 * Robolectric tests drive the lock screen's notification widget. Notifications are posted through
 * the host listener service, and the tests check the cards in the widget's contentLayout, swipe
 * gestures, the clear-all button and when the permission guide card appears. The @Before method
 * grants notification access before each test. lockWithListener then marks the guide as just
 * opened, creates the listener service and locks the screen, so the guide card stays out of the
 * card list. The guide test instead sets the stored guide and next times itself and relocks to see
 * each case.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.qqpimsecure.plugin.locker.LockerTestCase;
import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.bg.LockerManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.List;

import host.HostExample;
import locker.LockerPrefs;
import tcs.HostNotificationListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends LockerTestCase {
    /**
     * Set only by lockWithListener; post() needs it, so tests call lockWithListener first.
     */
    HostNotificationListener listener;

    /** Notification access is granted after the plugin has started. */
    @Before
    public void grantAccessAfterBoot() {
        HostExample.grantNotificationAccess();
    }

    NotificationWidget widget() {
        // The widget is the lifecycle view at index 2 of the ViewManager.
        return (NotificationWidget) locker.ViewManager.getInstance(RuntimeEnvironment.getApplication()).getLifecycleView(2);
    }

    ViewGroup cards() {
        return widget().contentLayout;
    }

    StatusBarNotification post(String pkg, int id, long time, String title) {
        return HostExample.post(listener, pkg, id, time, title, title + " text");
    }

    /** The notification list without the permission guide, which was opened just now. */
    void lockWithListener() {
        // A guide time of now falls inside the back-off that guideCardBacksOff… checks, so no
        // guide card is shown.
        LockerPrefs.getInstance().setPermissionGuideTime(System.currentTimeMillis());
        listener = Robolectric.setupService(HostNotificationListener.class);
        HostExample.lock();
    }

    /**
     * Slides a card horizontally at y 10 from its centre, in two equal moves over 150 ms. A
     * positive dx goes right and a negative dx goes left.
     */
    static void swipe(View card, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = card.getWidth() / 2f;
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, 10, 0));
        idle();
    }

    @Test
    public void listedAppsNotificationsShowNewestFirst() {
        lockWithListener();
        StatusBarNotification older = post("com.tencent.mm", 1, 1000L, "a");
        post("com.example.other", 2, 3000L, "b");
        // The third post's time is 40 days in, newer than 1000 ms, so its card comes first. The
        // com.example.other post gets no card, leaving two.
        StatusBarNotification newer = post("com.tencent.mobileqq", 3, 40L * 24 * 3600 * 1000, "c");
        assertEquals(2, cards().getChildCount());
        assertSame(newer, ((NotificationContainer) cards().getChildAt(0)).notification);
        assertSame(older, ((NotificationContainer) cards().getChildAt(1)).notification);
        List<String> shown = new ArrayList<String>();
        for (TextView text : texts(cards().getChildAt(0), new ArrayList<TextView>())) {
            shown.add(text.getText().toString());
        }
        assertTrue(shown.toString(), shown.contains("c") && shown.contains("c text"));
        assertTrue(cards().getChildAt(0).getHeight() > 0);

        // Reposting the same package and id replaces that card rather than adding one. At 2000 ms
        // it still sorts after the newest card.
        StatusBarNotification update = post("com.tencent.mm", 1, 2000L, "a2");
        assertEquals(2, cards().getChildCount());
        assertSame(update, ((NotificationContainer) cards().getChildAt(1)).notification);
        listener.onNotificationRemoved(newer);
        idle();
        assertEquals(1, cards().getChildCount());
    }

    @Test
    public void swipeRightOpensSwipeLeftCancelsTapNudges() {
        lockWithListener();
        post("com.tencent.mm", 1, 1000L, "a");
        post("com.tencent.mm", 2, 2000L, "b");
        View first = cards().getChildAt(0);
        // A 10-pixel move is too short to remove the card.
        swipe(first, 10);
        assertEquals("a short tap only nudges", 2, cards().getChildCount());

        // A left swipe of half the card's width cancels the notification. The monitor's entry,
        // keyed "package:id", is gone.
        swipe(first, -first.getWidth() / 2f);
        assertEquals(1, cards().getChildCount());
        assertNull(NotificationMonitor.getInstance().notifications.get("com.tencent.mm:2"));

        // A right swipe of half the width opens the notification, starting action "open.1" and
        // closing every window.
        swipe(cards().getChildAt(0), cards().getChildAt(0).getWidth() / 2f);
        assertEquals(0, cards().getChildCount());
        assertEquals("open.1", started().getAction());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void clearAllSlidesTheCardsAwayAndCancelsThem() throws Exception {
        lockWithListener();
        post("com.tencent.mm", 1, 1000L, "a");
        post("com.tencent.mm", 2, 2000L, "b");
        assertEquals(View.VISIBLE, widget().clearAllButton.getVisibility());
        widget().clearAllButton.performClick();
        // The cards slide away before removal, so waitFor polls until the list is empty.
        assertTrue(waitFor(() -> cards().getChildCount() == 0));
        assertTrue(NotificationMonitor.getInstance().getNotifications().isEmpty());
    }

    @Test
    public void clearAllHidesWhenAccessIsRevoked() {
        lockWithListener();
        post("com.tencent.mm", 1, 1000L, "a");
        post("com.tencent.mm", 2, 2000L, "b");
        Context app = RuntimeEnvironment.getApplication();
        // Revoking listener access and relocking leaves no cards and hides clear-all.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationListenerAccessGranted(new ComponentName(app, HostNotificationListener.class), false);
        relock();
        assertEquals(0, cards().getChildCount());
        assertEquals(View.GONE, widget().clearAllButton.getVisibility());
    }

    @Test
    public void comparatorKeepsFarApartTimesInOrder() {
        lockWithListener();
        post("com.tencent.mm", 1, 0L, "old");
        // Notifications at 0 and at 100 days apart differ by 8,640,000,000 ms, more than an int
        // can hold. The newer id 2 must still come first.
        post("com.tencent.mm", 2, 100L * 24 * 3600 * 1000, "new");
        assertEquals(2, ((NotificationContainer) cards().getChildAt(0)).notification.getId());
    }

    String cardTitle() {
        View card = cards().getChildCount() > 0 ? cards().getChildAt(0) : null;
        // Returns the first card's title only when that card is the permission guide; otherwise it
        // returns null.
        return card instanceof PermissionGuideContainer ? ((TextView) card.findViewById(R.id.bm)).getText().toString() : null;
    }

    @Test
    public void guideCardBacksOffAfterOpenAndLaterAndNamesTheMissingPermission() {
        long day = 24 * 3600 * 1000L;
        long now = System.currentTimeMillis();
        // Opened 13 days ago hides the card; 15 days ago with a put-off 6 days ago hides it too; a
        // put-off 8 days ago shows it.
        LockerPrefs.getInstance().setPermissionGuideTime(now - 13 * day);
        HostExample.lock();
        assertNull("opened 13 days ago", cardTitle());

        LockerPrefs.getInstance().setPermissionGuideTime(now - 15 * day);
        LockerPrefs.getInstance().setPermissionNextTime(now - 6 * day);
        relock();
        assertNull("put off 6 days ago", cardTitle());

        LockerPrefs.getInstance().setPermissionNextTime(now - 8 * day);
        relock();
        assertEquals("two missing permissions keep the layout's title", widget().getContext().getString(R.string.co), cardTitle());

        // Usage stats for an app are added, so the guide names a single remaining permission with
        // the cu title and cx text.
        shadowOf((UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE))
                .addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName("com.example.app").setFirstTimeStamp(now - 60000).setLastTimeStamp(now).build());
        relock();
        assertEquals(widget().getContext().getString(R.string.cu), cardTitle());
        assertEquals(widget().getContext().getString(R.string.cx), ((TextView) cards().getChildAt(0).findViewById(R.id.bq)).getText().toString());
    }
}
