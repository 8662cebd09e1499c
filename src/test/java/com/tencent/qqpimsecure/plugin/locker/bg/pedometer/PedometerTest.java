/*
 * Checks the step counter and its widget. StepCounter listens to the step-counter sensor and turns
 * cumulative since-boot readings into today's steps. It stores them per day index through
 * StepDataManager, and the widget shown by request 22347779 draws today and the week from that
 * store. beforeBoot adds a fake step sensor before the plugin starts, except in tests named
 * withoutStepSensor, so it relies on the TestName rule being filled by then. Tests that change the
 * default time zone rely on restoreTimeZone to put back the zone captured at class load.
 */
package com.tencent.qqpimsecure.plugin.locker.bg.pedometer;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tencent.qqpimsecure.plugin.locker.LockerTestCase;
import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.bg.LockerManager;
import com.tencent.qqpimsecure.plugin.locker.bg.PiLockerUD;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Calendar;
import java.util.TimeZone;

import locker.LockerPrefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PedometerTest extends LockerTestCase {
    static final TimeZone HOME = TimeZone.getDefault();

    @Rule
    public TestName name = new TestName();

    Sensor stepSensor;

    /** The device has a step counter, except in the tests of a device without one. */
    @Override
    protected void beforeBoot() {
        if (!name.getMethodName().startsWith("withoutStepSensor")) {
            stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
            sensors().addSensor(stepSensor);
        }
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(HOME);
    }

    static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    /** The sensor reports the steps since the device booted. */
    void walk(long systemSteps) {
        // Sends one reading to every registered listener with the current nano time, then idles so
        // that posted work such as storing runs.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepSensor)
                .setValues(new float[] {systemSteps}).setTimestamp(System.nanoTime()).build());
        idle();
    }

    static int today() {
        // The day index of now in the current default time zone, so changing the zone can move it.
        return StepCounter.getDayIndex(System.currentTimeMillis());
    }

    /** The lock-state detail page, as request 22347779 shows it. */
    static PedometerWidgetView widget() {
        // Turns the locker on and sends the request so that the focus detail view shows; its b0
        // child is the widget.
        LockerPrefs.getInstance().setLockerEnabled(true);
        PiLockerUD.getInstance().handleRequest(todo(22347779), new Bundle());
        idle();
        assertTrue(LockerManager.getInstance().getFocusDetailView(false).isShowing());
        return (PedometerWidgetView) LockerManager.getInstance().getFocusDetailView(false).findViewById(R.id.b0);
    }

    /** What the chart draws from. */
    static Object chart(PedometerWidgetView widget, String field) throws Exception {
        // Reads a private LineChartView field by reflection from the widget's chart, because the
        // chart keeps its labels and data internally.
        java.lang.reflect.Field f = LineChartView.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(widget.chartView);
    }

    @Test
    public void stepsCountFromTheFirstEventAndGoOnAfterAReboot() throws Exception {
        assertTrue(sensors().hasListener(StepCounter.getInstance(), stepSensor));
        // 1000 only sets the baseline and 1030 gives 30. 5 is below the baseline, so it is taken
        // as a reboot and all 5 count, giving 35, which is also stored for today.
        walk(1000);
        assertEquals("the first value is only the baseline", 0, StepCounter.getInstance().steps);
        walk(1030);
        assertEquals(30, StepCounter.getInstance().steps);
        walk(5);
        assertEquals("after a reboot all the system's steps are new", 35, StepCounter.getInstance().steps);
        assertEquals(35, StepDataManager.getInstance().queryCount(today()));

        // After onDestroy the sensor listener is gone. Zeroing steps and registering again must
        // resume from storage: 45 equals the stored 35 plus the 10 steps since the last reading of
        // 5.
        PiLockerUD.getInstance().onDestroy();
        assertFalse(sensors().hasListener(StepCounter.getInstance()));
        StepCounter.getInstance().steps = 0;
        StepCounter.getInstance().register();
        walk(15);
        assertEquals("a restart goes on from the stored steps", 45, StepCounter.getInstance().steps);
    }

    @Test
    public void withoutStepSensorNothingRegistersAndTheWidgetHides() {
        // Without the sensor no listener registers, the widget is GONE and its count reads 0.
        assertTrue(sensors().getListeners().isEmpty());
        PedometerWidgetView widget = widget();
        assertEquals(View.GONE, widget.getVisibility());
        assertEquals("0", ((TextView) widget.findViewById(R.id.c2)).getText().toString());
    }

    @Test
    public void aNewDayStartsFromZeroAndKeepsYesterday() {
        // Etc/GMT+12 is twelve hours behind UTC and Etc/GMT-12 is twelve hours ahead, so the
        // switch moves local time 24 hours and the day index forward by one.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        int yesterday = today();
        walk(1000);
        walk(1500);
        assertEquals(500, StepCounter.getInstance().steps);

        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-12"));
        assertEquals(yesterday + 1, today());
        // The time-zone broadcast starts the new day at 0. 1520 then counts 20 from the last
        // reading of 1500, and yesterday's 500 stays stored.
        broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals(0, StepCounter.getInstance().steps);
        walk(1520);
        assertEquals(20, StepCounter.getInstance().steps);
        assertEquals(20, StepDataManager.getInstance().queryCount(today()));
        assertEquals(500, StepDataManager.getInstance().queryCount(yesterday));
    }

    @Test
    public void widgetShowsTodayAndExpandsTheWeek() throws Exception {
        // 1000 sets the baseline and 1042 gives the 42 steps that the widget must show.
        walk(1000);
        walk(1042);
        PedometerWidgetView widget = widget();
        assertEquals(View.VISIBLE, widget.getVisibility());
        assertTrue(waitFor(() -> "42".equals(widget.stepText.getText().toString())));
        View week = widget.findViewById(R.id.c3);
        assertEquals(View.GONE, week.getVisibility());

        // A click on bx opens the week view and switches the toggle text to c5; a second click
        // closes it and shows c6.
        widget.findViewById(R.id.bx).performClick();
        assertTrue(waitFor(() -> week.getVisibility() == View.VISIBLE));
        assertEquals(widget.getContext().getString(R.string.c5), widget.toggleText.getText().toString());
        int todayIndex = StepDataManager.getInstance().getTodayIndex();
        // The chart labels today's slot, highlights it and holds today's 42 under that slot.
        assertEquals("今天", ((String[]) chart(widget, "xLabels"))[todayIndex]);
        assertEquals(todayIndex, widget.chartView.mCurrNumIndex);
        assertEquals(42, ((java.util.Map<?, ?>) chart(widget, "dataMap")).get(todayIndex));

        widget.findViewById(R.id.bx).performClick();
        assertTrue(waitFor(() -> week.getVisibility() != View.VISIBLE));
        assertEquals(widget.getContext().getString(R.string.c6), widget.toggleText.getText().toString());
    }

    @Test
    public void dayIndexAndWeekSlots() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        Calendar evening = Calendar.getInstance();
        // Set one minute before midnight; seconds and milliseconds keep the current time's values.
        // Adding 2 minutes crosses midnight, while subtracting 23 hours lands just before 1 a.m.
        // on the same day.
        evening.set(2026, Calendar.DECEMBER, 13, 23, 59);
        int sunday = StepCounter.getDayIndex(evening.getTimeInMillis());
        assertEquals(sunday + 1, StepCounter.getDayIndex(evening.getTimeInMillis() + 2 * 60 * 1000));
        assertEquals(sunday, StepCounter.getDayIndex(evening.getTimeInMillis() - 23 * 3600 * 1000L));

        StepDataManager data = StepDataManager.getInstance();
        // Monday's index is today minus today's slot in the week. Records one day before Monday
        // and seven days after it fall outside the week, leaving 10 in slot 0, 70 in slot 6 and 0
        // elsewhere.
        int monday = today() - data.getTodayIndex();
        data.saveRecord(monday - 1, 99);
        data.saveRecord(monday, 10);
        data.saveRecord(monday + 6, 70);
        data.saveRecord(monday + 7, 99);
        assertArrayEquals(new long[] {10, 0, 0, 0, 0, 0, 70}, data.getWeekCounts());
    }
}
