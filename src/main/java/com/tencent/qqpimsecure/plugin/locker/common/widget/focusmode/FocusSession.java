/*
 * Holds the current focus session's in-memory state and routes its persistent counters through
 * FocusModeConfig. addIntervals credits finished units to total water, today's water and total
 * focus time, running FocusManager.checkDayRollover first on a new day. Phone-use time is cached
 * at once, then written to preferences and a per-day PstimeStore record on LockerManager's
 * background thread. The config is captured at construction, so FocusModeConfig.init must run
 * first.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode;

import android.text.format.DateUtils;

import com.tencent.qqpimsecure.plugin.locker.bg.LockerManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import locker.PstimeStore;

public class FocusSession {
    /**
     * Elapsed-realtime ms when the current phone-use interval began. It is reset on unlock and at
     * rollover.
     */
    public long startTime;
    /**
     * This counts units credited since the manager started or was last stopped. It is kept only in
     * memory.
     */
    public int sessionIntervals;
    /** 0 while focus counts, 1 while it is paused. */
    public int status;
    /**
     * This is not persisted, so it is lost with the process.
     */
    private long endTime;

    FocusModeConfig config = FocusModeConfig.getInstance();

    public void addIntervals(int intervals) {
        sessionIntervals += intervals;
        config.setTotalWater(config.getTotalWater() + intervals);
        // On a new day the rollover first reports and zeroes yesterday's water. The new units then
        // become today's whole count.
        if (!DateUtil.isSameDay(new Date(), new Date(config.getLastDay()))) {
            FocusManager.getInstance().checkDayRollover();
            config.setLastDayWater(intervals);
        } else {
            config.setLastDayWater(config.getLastDayWater() + intervals);
        }
        // Each unit adds one INTERVAL. For example, 2 units at 1,500,000 add 3,000,000 ms.
        setTotalFocus(getTotalFocus() + FocusManager.INTERVAL * intervals);
    }

    public int getTodayWater() {
        int water;
        // On a new day this also triggers the rollover and reports 0 without reading the stale
        // count.
        if (!DateUtil.isSameDay(new Date(), new Date(config.getLastDay()))) {
            FocusManager.getInstance().checkDayRollover();
            water = 0;
        } else {
            water = config.getLastDayWater();
        }
        return water;
    }

    public void setTotalFocus(long time) {
        config.setTotalFocus(time);
    }

    public long getTotalFocus() {
        return config.getTotalFocus();
    }

    public long getPhoneUseTime() {
        return config.getPhoneUseTime();
    }

    public void setPhoneUseTime(final long time) {
        // The cache is updated first, so reads on this thread see the new value before the
        // background write runs.
        config.setPhoneUseTimeLocal(time);
        LockerManager.getInstance().postBackground(new Runnable() {
            @Override
            public void run() {
                config.setPhoneUseTime(time);
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTimeInMillis(System.currentTimeMillis());
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // The key is year-month-day with two-digit month and day. The month is shifted
                // from Calendar's zero-based value.
                String dayStr = String.format("%d-%02d-%02d", year, month, day);
                PstimeStore.getInstance().savePstime(dayStr, time);
            }
        }, 0L);
    }

    public long[] getWeekPstime() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Sunday maps to 7, so after the decrement the value is the number of days since Monday.
        // For example, Wednesday gives 4, then 3, then 2, so the calendar moves back two days to
        // Monday.
        int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (day == 0)
            day = 7;
        day--;
        cal.add(Calendar.DAY_OF_MONTH, -day);
        return PstimeStore.getInstance().loadWeekPstime(cal);
    }

    public int getPhoneUseTimeGoal() {
        return config.getPhoneUseTimeGoal();
    }

    public void setPhoneUseTimeGoal(int hours) {
        config.setPhoneUseTimeGoal(hours);
    }

    /** Hours left before today's use reaches the goal. */
    public float getExtraHours() {
        // For example, a goal of 3 with 5,400,000 ms used gives 1.5. The result goes negative once
        // use passes the goal.
        return getPhoneUseTimeGoal() - getPhoneUseTime() / (float) DateUtils.HOUR_IN_MILLIS;
    }

    /** Whole hours of phone use today. */
    public int getUsedHours() {
        // Integer division truncates, so 1.9 hours reads as 1.
        return (int) (getPhoneUseTime() / DateUtils.HOUR_IN_MILLIS);
    }

    /** When the focus session is to end, in wall-clock ms. */
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long time) {
        endTime = time;
    }

    public int getUnlockCount() {
        return config.getUnlockCount();
    }

    public void setUnlockCount(int count) {
        config.setUnlockCount(count);
    }

    public int getGoalDays() {
        return config.getGoalDays();
    }

    public void setGoalDays(int count) {
        config.setGoalDays(count);
    }
}
