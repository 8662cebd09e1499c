package com.tencent.qqpimsecure.plugin.locker.fg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.qqpimsecure.plugin.locker.LockerTestCase;
import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.bg.LockerManager;
import com.tencent.qqpimsecure.plugin.locker.common.view.HourUsageForm;
import com.tencent.server.fore.StandardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import locker.LockerPrefs;
import locker.PstimeStore;
import locker.UsageStore;
import meri.pluginsdk.IPiInfo;
import tcs.StatReporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForegroundHalfTest extends LockerTestCase {

    @Test
    public void requestsToTheForegroundHalf() {
        PiLocker fg = PiLocker.getInstance();
        // Request 22347777 starts the page with pivid 22347778 and extra thstl 1.
        fg.c(todo(22347777), new Bundle());
        Intent full = started();
        assertEquals(22347778, full.getIntExtra("pivid", 0));
        assertEquals(1, full.getIntExtra("thstl", 0));

        Bundle camera = todo(22347778);
        // The package under this key is passed through as the camera intent's target package.
        camera.putString("camare_package", "com.example.camera");
        fg.c(camera, new Bundle());
        Intent cameraIntent = started();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, cameraIntent.getAction());
        assertEquals("com.example.camera", cameraIntent.getPackage());

        Bundle settings = todo(22347781);
        settings.putInt("from_page", 2);
        fg.c(settings, new Bundle());
        Intent settingsIntent = started();
        assertEquals(StandardActivity.class.getName(), settingsIntent.getComponent().getClassName());
        assertEquals(22351883, settingsIntent.getIntExtra("pivid", 0));
        assertEquals(2, settingsIntent.getIntExtra("from_page", 0));

        fg.c(todo(22347788), new Bundle());
        // Request 22347788 starts nothing.
        assertNull("another plugin's page does not exist here", started());

        fg.c(todo(22347796), new Bundle());
        assertEquals(22351932, started().getIntExtra("pivid", 0));

        Bundle reply = new Bundle();
        fg.c(todo(22347798), reply);
        // Request 22347798 puts an IPiInfo with id 341 in the reply under "plugin.info".
        assertEquals(341, ((IPiInfo) reply.getParcelable("plugin.info")).id);
        // b() returns -3 when given no bundle, and 0 for any request bundle.
        assertEquals(-3, fg.b(0, null, new Bundle()));
        assertEquals(0, fg.b(0, todo(1), new Bundle()));
    }

    @Test
    public void outsideGuideDialog() {
        // The dvid extra selects the outside guide dialog. OUTSIDE_GUIDE_TYPE 0 shows a text
        // containing "5", and type 1 one containing "50".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class).putExtra("dvid", 22347777);
        Activity usage = open(new Intent(intent).putExtra("OUTSIDE_GUIDE_TYPE", 0));
        assertTrue(((TextView) usage.findViewById(R.id.bt)).getText().toString().contains("5"));
        // bv opens page 22347777 marked FromOutSideGuide and finishes the dialog. bu stores
        // never-warn, and bw only closes.
        usage.findViewById(R.id.bv).performClick();
        Intent guide = started();
        assertEquals(22347777, guide.getIntExtra("pivid", 0));
        assertTrue(guide.getBooleanExtra("FromOutSideGuide", false));
        assertTrue(usage.isFinishing());

        Activity unlocks = open(new Intent(intent).putExtra("OUTSIDE_GUIDE_TYPE", 1));
        assertTrue(((TextView) unlocks.findViewById(R.id.bt)).getText().toString().contains("50"));
        unlocks.findViewById(R.id.bu).performClick();
        assertTrue(LockerPrefs.getInstance().isOutsideNeverWarn());
        assertTrue(unlocks.isFinishing());
        Activity closed = open(new Intent(intent));
        closed.findViewById(R.id.bw).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void guidePageOpensTheUnlockStepOrTheSettings() {
        Activity guide = openPage(22347777);
        // bg starts page 22347786 for a result with request code 1. Answering with result code 1
        // finishes the guide.
        guide.findViewById(R.id.bg).performClick();
        ShadowActivity.IntentForResult step = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(22347786, step.intent.getIntExtra("pivid", 0));
        assertEquals(1, step.requestCode);
        shadowOf(guide).receiveResult(step.intent, 1, null);
        assertTrue(guide.isFinishing());

        LockerPrefs.getInstance().setLockerEnabled(true);
        // With the locker already enabled, the guide finishes at once and opens page 22351883
        // instead.
        Activity again = openPage(22347777);
        assertTrue(again.isFinishing());
        assertEquals(22351883, shadowOf(again).getNextStartedActivity().getIntExtra("pivid", 0));
    }

    @Test
    public void unlockStepTurnsTheLockerOn() {
        // Without overlay and accessibility, the step enables the locker, returns result 1,
        // finishes, and shows the locker view.
        Activity step = openPage(22347786);
        assertTrue(step.isFinishing());
        assertEquals(1, shadowOf(step).getResultCode());
        assertTrue(LockerPrefs.getInstance().isLockerEnabled());
        assertTrue("request 22347789 shows the locker", LockerManager.getInstance().getLockerView().isShowing());
    }

    @Test
    public void unlockStepRunsTheAccessGuideWithOverlayPermission() throws Exception {
        // With both permissions granted, the step stays open, reports "264707:1" and shows the
        // done text on its button.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        shadowOf((android.view.accessibility.AccessibilityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        Activity step = openPage(22347786);
        assertFalse(step.isFinishing());
        assertTrue(waitFor(() -> StatReporter.reports.contains("264707:1")));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.action_button_text_done),
                ((TextView) step.findViewById(R.id.action_button)).getText().toString());
    }

    @Test
    public void fullScreenHolderAndCameraProxy() {
        Activity holder = openPage(22347778);
        assertFalse(holder.isFinishing());
        // The holder page's window lays out without limits.
        assertTrue((holder.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);

        // Page 22351930 forwards the camera package to a still-image camera intent and finishes
        // itself.
        Activity proxy = open(new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class)
                .putExtra("pivid", 22351930).putExtra("camare_package", "com.example.camera"));
        assertTrue(proxy.isFinishing());
        Intent camera = shadowOf(proxy).getNextStartedActivity();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, camera.getAction());
        assertEquals("com.example.camera", camera.getPackage());
    }

    @Test
    public void clockStylePicksAndStoresAStyle() throws Exception {
        Activity page = openPage(22351885);
        final ViewGroup styles = (ViewGroup) page.findViewById(R.id.cl);
        // Style views may be added after the page opens, so the test polls for all eight.
        assertTrue(waitFor(() -> styles.getChildCount() == 8));
        styles.getChildAt(3).performClick();
        ViewGroup.MarginLayoutParams clock = (ViewGroup.MarginLayoutParams) page.findViewById(R.id.ci).getLayoutParams();
        // Picking style 3 moves the clock view to margins 58 and 96. The cm button stores 3 and
        // finishes the page.
        assertEquals(58, clock.leftMargin);
        assertEquals(96, clock.topMargin);
        page.findViewById(R.id.cm).performClick();
        assertEquals(3, context.getPreferenceService().getInt("locker_time_layout_style", -1));
        assertTrue(page.isFinishing());
    }

    @Test
    public void usageGoalPage() throws Exception {
        GregorianCalendar day = new GregorianCalendar();
        // The key is today's date with the clock shifted back six hours, so at 02:00 it is the
        // previous day's date.
        day.setTimeInMillis(System.currentTimeMillis() - 6 * 3600 * 1000L);
        String today = String.format("%d-%02d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        // 5,400,000 ms is 1.5 hours, which the chart shows as hours[0].
        PstimeStore.getInstance().savePstime(today, 5400000L);
        Activity page = openPage(22351928);
        // dailyHours is private, so reflection reads it from the chart view.
        Field data = HourUsageForm.class.getDeclaredField("dailyHours");
        data.setAccessible(true);
        float[] hours = (float[]) data.get(page.findViewById(R.id.c9));
        assertEquals(1.5f, hours[0], 0.001f);

        ((EditText) page.findViewById(R.id.c_)).setText("2");
        page.findViewById(R.id.ca).performClick();
        GregorianCalendar since = new GregorianCalendar();
        since.setTimeInMillis(day.getTimeInMillis());
        assertEquals(7200000L, PstimeStore.getInstance().loadWeekPstime(since)[0]);
        ((EditText) page.findViewById(R.id.c_)).setText("");
        page.findViewById(R.id.ca).performClick();
        since.setTimeInMillis(day.getTimeInMillis());
        assertEquals("an empty field saves nothing", 7200000L, PstimeStore.getInstance().loadWeekPstime(since)[0]);

        page.findViewById(R.id.c6).performClick();
        page.findViewById(R.id.c6).performClick();
        page.findViewById(R.id.c5).performClick();

        ((EditText) page.findViewById(R.id.cb)).setText("open");
        ((EditText) page.findViewById(R.id.cc)).setText("3");
        ((EditText) page.findViewById(R.id.cd)).setText("42");
        // The record entered here is the one queryRecords finds for 3. The second press with cd
        // empty adds none, and nothing is found for 4.
        page.findViewById(R.id.ce).performClick();
        ((EditText) page.findViewById(R.id.cd)).setText("");
        page.findViewById(R.id.ce).performClick();
        page.findViewById(R.id.cf).performClick();
        GregorianCalendar week = new GregorianCalendar();
        week.add(Calendar.DAY_OF_MONTH, -6);
        assertEquals(1, UsageStore.getInstance().queryRecords(week, 3).size());
        assertEquals(0, UsageStore.getInstance().queryRecords(week, 4).size());
    }

    @Test
    public void usageChartLeavesADayWithoutDataEmpty() throws Exception {
        for (int daysAgo : new int[] {6, 4}) {
            GregorianCalendar day = new GregorianCalendar();
            // Data goes to days 6 and 4 ago, keyed the same way as in usageGoalPage. With today's
            // column, bars fall in columns 0, 2 and 6.
            day.setTimeInMillis(System.currentTimeMillis() - 6 * 3600 * 1000L - daysAgo * 86400000L);
            PstimeStore.getInstance().savePstime(String.format("%d-%02d-%02d", day.get(Calendar.YEAR),
                    day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)), 3600000L);
        }
        Activity page = openPage(22351928);
        List<Float> lefts = new ArrayList<Float>();
        // The overridden Canvas draws nothing and only records each bar's left edge.
        page.findViewById(R.id.c9).draw(new Canvas(Bitmap.createBitmap(720, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                lefts.add(rect.left);
            }
        });
        assertEquals("bars in columns 0, 2 and 6", 3, lefts.size());
        // Columns 2 to 6 span four steps, twice the two-step gap from 0 to 2, so days without data
        // keep their width.
        assertEquals(2 * (lefts.get(1) - lefts.get(0)), lefts.get(2) - lefts.get(1), 0.01f);
    }

    @Test
    public void reportsCarryThePluginVersion() throws Exception {
        PiLocker.getInstance().report(264703);
        PiLocker.getInstance().reportWhenReady(264714, "0;1;");
        // Each report string puts "1" after the id's colon, before any data. For example, 264714
        // with "0;1;" becomes "264714:1;0;1;".
        assertTrue(waitFor(() -> StatReporter.reports.contains("264703:1") && StatReporter.reports.contains("264714:1;0;1;")));
    }
}
