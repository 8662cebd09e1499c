/*
 * Times focus in fixed units and keeps daily phone-use statistics, as a lazily created singleton.
 * A main-thread Handler ticks once per unit. Each tick credits whole units to the FocusSession,
 * moves the start forward and reschedules itself. pause and resume freeze the count and then shift
 * the start by the paused time. lock and unlock add up the time between an unlock and the next
 * lock. checkDayRollover runs on the first call of a new day: it reports the previous day's
 * figures, then resets the daily counters. FocusModeConfig.init must have run before getInstance
 * is first called.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.tencent.qqpimsecure.model.SoftwareUseageInfo;
import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.bg.PiLockerUD;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.UsageStatsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tcs.AppInfo;
import tcs.AppInfoService;
import tcs.StatReporter;
import tcs.ThreadPoolService;

public class FocusManager {
    private static FocusManager instance;

    /**
     * This is evaluated once at class load. It is 12,000 ms if a file named 1min.txt exists at the
     * external storage root, otherwise 1,500,000 ms.
     */
    public static final int INTERVAL = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/1min.txt").exists() ? 12000 : 1500000;

    /**
     * After initItems this holds exactly one StepFocusItem. reportDailyStats expects
     * getFocusItem(0) to return it and casts the result.
     */
    ArrayList<FocusItem> focusItems;

    /**
     * This lock guards only checkDayRollover. It is separate from the monitor used by setCallback.
     */
    private Object lockObject = new Object();
    FocusCallback callback;
    /**
     * The wall-clock ms from which the current unit counts, or -1 when not running. Ticks advance
     * it by whole units, and resume shifts it by the paused time.
     */
    long focusStartTime = -1L;

    /**
     * Message 1 is the tick. It runs on the main thread whatever thread scheduled it.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    boolean needReset = false;
                    long elapsed = getElapsed();
                    if (elapsed >= INTERVAL) {
                        // For example, with INTERVAL at 1,500,000 and elapsed at 3,200,000, 2
                        // units are credited. The start moves forward by 3,000,000, so 200,000 ms
                        // carry into the next unit.
                        int intervals = (int) (elapsed / INTERVAL);
                        addFocusIntervals(intervals);
                        needReset = true;
                        focusStartTime += (intervals * INTERVAL);
                    }
                    if (needReset && callback != null) {
                        callback.onReset();
                    }
                    scheduleNextTick();
                    break;
            }
        }
    };

    public boolean paused = false;
    private boolean showing = false;
    /**
     * This is -1 before the first pause and 0 after a resume. getElapsed reads it only while the
     * callback is null.
     */
    long pausedAt = -1;
    /**
     * This captures the config singleton when the manager is built. It is null if
     * FocusModeConfig.init has not run yet.
     */
    FocusModeConfig config = FocusModeConfig.getInstance();
    private FocusSession session = new FocusSession();

    private FocusManager() {
        // Phone use is measured on the elapsed-realtime clock, while focus uses wall-clock time.
        // Changing the system clock therefore shifts focus timing but not use time.
        session.startTime = SystemClock.elapsedRealtime();
        initItems();
    }

    public static FocusManager getInstance() {
        if (instance == null) {
            synchronized (FocusManager.class) {
                if (instance == null) {
                    // The constructor stamps the phone-use start and builds the item list, so both
                    // exist before the first caller sees the instance.
                    instance = new FocusManager();
                }
            }
        }
        return instance;
    }

    public void initItems() {
        focusItems = new ArrayList<FocusItem>();
        StepFocusItem item = new StepFocusItem(session);
        focusItems.add(item);
    }

    public FocusItem getFocusItem(int type) {
        for (FocusItem item : focusItems) {
            if (item.getType() == type)
                return item;
        }
        return null;
    }

    /**
     * A second callback is ignored until pause or stopFocusMode clears the current one. The
     * callback is set before resume or start, so getElapsed measures live wall-clock time from
     * then on.
     */
    public synchronized void setCallback(FocusCallback callback) {
        if (this.callback == null) {
            this.callback = callback;
            if (paused)
                resume();
            else
                start();
        }
    }

    public boolean isRunning() {
        return focusStartTime != -1;
    }

    /** Whether the lock screen is showing: from lock() to unlock(). */
    public boolean isShowing() {
        return showing;
    }

    /** Brings the day's state up to date before it is shown. */
    public void refresh() {
        checkDayRollover();
    }

    /** Starts timing unless it already runs. */
    public void startTimer() {
        if (!isRunning()) {
            start();
        }
    }

    /**
     * For example, with the start at 4,000 and a pause at 10,000, resuming at 13,000 moves the
     * start to 7,000. Elapsed stays 6,000, as it was when paused.
     */
    public void resume() {
        paused = false;
        session.status = 0;
        focusStartTime += System.currentTimeMillis() - pausedAt;
        pausedAt = 0;
        scheduleNextTick();
    }

    private void scheduleNextTick() {
        // the delay never goes below zero
        long elapsed = INTERVAL - getElapsed();
        if (elapsed < 0) {
            elapsed = 0;
        }
        // Removing any pending tick first keeps at most one tick queued.
        mHandler.removeMessages(1);
        mHandler.sendEmptyMessageDelayed(1, elapsed);
    }

    public void tickNow() {
        // The tick works out elapsed time itself. If less than a unit has passed, nothing is
        // credited and the timer is only rescheduled.
        mHandler.sendEmptyMessage(1);
    }

    public void pause() {
        // Clearing the callback is what makes getElapsed freeze at pausedAt. setCallback also
        // needs it to be null before it accepts the next listener.
        mHandler.removeMessages(1);
        callback = null;
        paused = true;
        session.status = 1;
        pausedAt = System.currentTimeMillis();
    }

    public void stopFocusMode() {
        // The unfinished part of the unit is added before the start is cleared, while it can
        // still be measured.
        session.setTotalFocus(session.getTotalFocus() + getElapsed());

        // -1 makes isRunning false and getElapsed return 0.
        focusStartTime = -1;
        paused = false;

        session.sessionIntervals = 0;
        mHandler.removeMessages(1);
        callback = null;
        FocusModeTips.justReset = false;
    }

    public long getElapsed() {
        long elapsed = 0;
        // With no callback the timer counts as paused, so time is measured up to pausedAt instead
        // of now.
        if (focusStartTime != -1)
            if (callback == null)
                elapsed = pausedAt - focusStartTime;
            else
                elapsed = System.currentTimeMillis() - focusStartTime;
        return elapsed;
    }

    public void start() {
        // The first tick comes after one full INTERVAL, since elapsed starts at zero.
        focusStartTime = System.currentTimeMillis();
        session.status = 0;
        mHandler.removeMessages(1);
        mHandler.sendEmptyMessageDelayed(1, INTERVAL);
    }

    public int getTodayWater() {
        return session.getTodayWater();
    }

    public long[] getWeekPstime() {
        return session.getWeekPstime();
    }

    public void checkNewDay() {
        // The comparison is against the day stored by addFocusIntervals, so the first units
        // credited on a new day advance the items once. A stored 0 is never today, so it advances
        // too.
        if (!DateUtil.isSameDay(new Date(), new Date(config.getLastWaterDay())))
            advanceItems();
    }

    /**
     * Each item's total counts days toward its goal. When the goal is reached, the value rises one
     * level and the total restarts at 0. For example, with a goal of 3, a total of 2 becomes 3,
     * which is not below the goal, so the value goes up.
     */
    void advanceItems() {
        for (FocusItem item : focusItems) {
            int total = item.getTotal() + 1;
            if (total < item.getGoal()) {
                item.setTotal(total);
                continue;
            }
            int value = item.getCurrentValue() + 1;
            // The last threshold caps the value. Past it, the value stays put and the total keeps
            // growing instead.
            if (value <= item.getThresholds()[item.getThresholds().length - 1]) {
                item.setValue(value);
                item.setTotal(0);
                if (callback != null)
                    callback.onCountChanged(item.getType(), value);
            } else {
                item.setTotal(item.getTotal() + 1);
            }
        }
    }

    public void addFocusIntervals(int intervals) {
        session.addIntervals(intervals);
        checkNewDay();
        // This is stamped after checkNewDay, which must see the previous water day. Stamping first
        // would make every check look like the same day.
        config.setLastWaterDay(System.currentTimeMillis());
    }

    public FocusSession getSession() {
        return session;
    }

    public void lock() {
        showing = true;
        // This adds the time since the last unlock, or since construction or rollover, to today's
        // stored use.
        long useTime = (SystemClock.elapsedRealtime() - session.startTime + session.getPhoneUseTime());
        session.setPhoneUseTime(useTime);
        checkDayRollover();
    }

    public void unlock() {
        showing = false;
        session.setUnlockCount(session.getUnlockCount() + 1);
        // The use interval restarts here, so the time the screen is locked is not counted.
        session.startTime = SystemClock.elapsedRealtime();
        checkDayRollover();
    }

    public void checkDayRollover() {
        synchronized (lockObject) {
            long lastDay = config.getLastDay();
            long today = System.currentTimeMillis();
            // When lastDay is 0 the stored date is never today. The counters are then reset and
            // reported, but no goal day is credited.
            if (!DateUtil.isSameDay(new Date(), new Date(lastDay))) {
                long useTime = session.getPhoneUseTime();
                // The goal is in hours. For example, 3 becomes 10,800,000 ms.
                long goal = session.getPhoneUseTimeGoal() * 3600 * 1000;
                if (lastDay != 0 && today > lastDay) {
                    if (useTime < goal)
                        session.setGoalDays(session.getGoalDays() + 1);
                }
                // Reporting comes before the resets, so the reports read the previous day's water
                // and use time rather than zeros.
                reportDailyStats();
                reportAppUsage();
                config.setLastDay(today);
                config.setLastDayWater(0);
                session.setUnlockCount(0);
                session.startTime = SystemClock.elapsedRealtime();
                session.setPhoneUseTime(0);
            }
        }
    }

    public boolean canLaunch() {
        return true;
    }

    public void resetShowTipsDay() {
        config.setLastDayShowTips(0);
    }

    private void reportDailyStats() {
        ArrayList<String> params = new ArrayList<>();
        params.add(String.valueOf(config.getLastDayWater()));
        StatReporter.report(PiLockerUD.getInstance().getPluginContext(), 264448, params, 4);
        params = new ArrayList<>();
        // Total focus is stored in ms and reported in whole seconds.
        params.add(String.valueOf((int) (config.getTotalFocus() / 1000)));
        StatReporter.report(PiLockerUD.getInstance().getPluginContext(), 264449, params, 4);

        StepFocusItem stepItem = (StepFocusItem) FocusManager.getInstance().getFocusItem(0);
        int total = stepItem.getTotal();
        int[] thresholds = LockerPlugin.getInstance().getResources().getIntArray(R.array.g);
        // This adds the thresholds of the levels already completed. For example, thresholds
        // [3,5,8] with value 3 and total 2 give 2+3+5=10.
        for (int i = 0; i < stepItem.getCurrentValue() - 1; i++)
            total += thresholds[i];

        params = new ArrayList<>();
        params.add(String.valueOf(total));
        StatReporter.report(PiLockerUD.getInstance().getPluginContext(), 264450, params, 4);

        // This is hours to one decimal place. For example, 5,400,000 ms gives "1.5".
        String usedTime = String.format("%1$.1f", session.getPhoneUseTime() / (float) DateUtils.HOUR_IN_MILLIS);
        params = new ArrayList<>();
        params.add(usedTime);
        StatReporter.report(PiLockerUD.getInstance().getPluginContext(), 264453, params, 4);
        // This is reported only on a day that stayed under the use goal, the same test
        // checkDayRollover uses for goal days.
        if (session.getPhoneUseTime() < session.getPhoneUseTimeGoal() * 3600 * 1000) {
            StatReporter.report(PiLockerUD.getInstance().getPluginContext(), 264456, 4);
        }
    }

    /**
     * Runs on the thread pool service. It skips this app's own package and system apps, orders the
     * rest by use time, and reports the top three.
     */
    public void reportAppUsage() {
        ((ThreadPoolService) LockerPlugin.getInstance().getPluginContext().getService(4)).addTask(new Runnable() {
            @Override
            public void run() {
                AppInfoService appInfoService = (AppInfoService) LockerPlugin.getInstance().getPluginContext().getService(12);
                ArrayList<AppInfo> appUsageList = appInfoService.getAppList(2, 2);

                String packageName = LockerPlugin.getInstance().getPluginContext().appContext.getPackageName();
                List<SoftwareUseageInfo> topList = new ArrayList<SoftwareUseageInfo>();
                for (AppInfo appInfo : appUsageList) {
                    if (!packageName.equals(appInfo.getPackageName()) && !appInfo.isSystemApp()) {
                        SoftwareUseageInfo softwareUseageInfo = UsageStatsHelper.getInstance(LockerPlugin.getInstance().getPluginContext().appContext).getUsageInfo(appInfo.getPackageName());
                        if (softwareUseageInfo != null) {
                            // Insertion keeps the list in descending use time. A new entry goes
                            // before the first shorter entry, and after any equal ones.
                            int j = 0;
                            for (; j < topList.size(); ++j)
                                if (softwareUseageInfo.useTime > topList.get(j).useTime)
                                    break;
                            if (j == topList.size())
                                j = -1;
                            if (j == -1)
                                topList.add(softwareUseageInfo);
                            else
                                topList.add(j, softwareUseageInfo);
                        }
                    }
                }
                String result = null;
                // This joins up to three "name:time" pairs with ";", for example "A:500;B:300".
                // With no entries, nothing is reported.
                for (int i = 0; i < 3; ++i) {
                    if (i < topList.size()) {
                        if (result != null)
                            result = result + ";";
                        else
                            result = "";
                        result += topList.get(i).appName + ":" + topList.get(i).useTime;
                    }
                }
                if (result != null) {
                    ArrayList<String> params = new ArrayList<String>();
                    params.add(result);
                    StatReporter.report(PiLockerUD.getInstance().getPluginContext(), 264454, params, 4);
                }
            }
        }, "report_app_usage_info");
    }
}
