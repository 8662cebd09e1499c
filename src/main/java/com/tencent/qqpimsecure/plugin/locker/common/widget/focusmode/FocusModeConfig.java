/*
 * Caches focus-mode and lock-screen settings stored in the plugin's PreferenceService. One
 * instance is made by init, and getInstance returns null until then. Most values are read through
 * a cache. A boxed field is null until its getter first loads the preference, with a default. Each
 * setter writes the preference and the field together. Some keys skip the cache and read
 * preferences on every call. The mark and is pairs store a StepCounter day index, so each check is
 * true only on the day it was marked.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode;

import android.text.format.DateUtils;

import com.tencent.qqpimsecure.plugin.locker.bg.pedometer.StepCounter;

import meri.pluginsdk.PluginContext;
import tcs.PreferenceService;

public class FocusModeConfig {
    private static FocusModeConfig instance;

    /**
     * Null in any boxed field means not yet read from preferences.
     */
    private Integer plantStatus;
    private Integer unlockCount;

    private Long lastDayShowVice;
    private Long lastDay;
    /**
     * Assigning this public field directly changes only the cached value, not the stored one.
     */
    public Long totalFocus;
    private Long lastDayShowTips;
    private Long phoneUseTime;
    private Integer phoneUseTimeGoal;
    private Integer goalDays;
    private Integer totalWater;
    private Integer level;
    private Long lastWaterDay;
    private Integer lastDayWater;
    private Long lastTipsDay;

    private PreferenceService prefs;

    public static FocusModeConfig getInstance() {
        return instance;
    }

    /**
     * Only the first call's context is used. Later calls return without effect.
     */
    public static void init(PluginContext pluginContext) {
        if (instance == null) {
            synchronized (FocusModeConfig.class) {
                if (instance == null) {
                    instance = new FocusModeConfig(pluginContext);
                }
            }
        }
    }

    private FocusModeConfig(PluginContext pluginContext) {
        // Every read and write goes through this service.
        prefs = pluginContext.getPreferenceService();
    }

    public void setPlantStatus(int status) {
        prefs.putInt("PLANT_STATUS", status);
        plantStatus = status;
    }

    public int getPlantStatus(int defaultStatus) {
        if (plantStatus == null)
            plantStatus = prefs.getInt("PLANT_STATUS", defaultStatus);
        return plantStatus;
    }

    public void setUnlockCount(int count) {
        prefs.putInt("UNLOCK_COUNT", count);
        unlockCount = count;
    }

    public int getUnlockCount() {
        if (unlockCount == null)
            unlockCount = prefs.getInt("UNLOCK_COUNT", 0);
        return unlockCount;
    }

    public void setLastDayShowVice(long day) {
        prefs.putLong("LAST_DAY_SHOW_VICE", day);
        lastDayShowVice = day;
    }

    public long getLastDayShowVice() {
        if (lastDayShowVice == null)
            lastDayShowVice = prefs.getLong("LAST_DAY_SHOW_VICE", 0);
        return lastDayShowVice;
    }

    public void setLastDay(long day) {
        prefs.putLong("LAST_DAY", day);
        lastDay = day;
    }

    public long getLastDay() {
        if (lastDay == null)
            lastDay = prefs.getLong("LAST_DAY", 0);
        return lastDay;
    }

    public void setLastDayShowTips(long day) {
        prefs.putLong("LAST_DAY_SHOW_TIPS", day);
        lastDayShowTips = day;
    }

    public void setPhoneUseTime(long time) {
        prefs.putLong("PHONE_USE_TIME", time);
        phoneUseTime = time;
    }

    public void setPhoneUseTimeLocal(long time) {
        // This updates only the cached value. FocusSession calls it so reads see the new time at
        // once, then persists the time through setPhoneUseTime on a background thread.
        phoneUseTime = time;
    }

    public long getPhoneUseTime() {
        if (phoneUseTime == null)
            phoneUseTime = prefs.getLong("PHONE_USE_TIME", 0);
        return phoneUseTime;
    }

    public void setPhoneUseTimeGoal(int time) {
        prefs.putInt("PHONE_USE_TIME_GOAL", time);
        phoneUseTimeGoal = time;
    }

    public int getPhoneUseTimeGoal() {
        if (phoneUseTimeGoal == null)
            phoneUseTimeGoal = prefs.getInt("PHONE_USE_TIME_GOAL", 3);
        return phoneUseTimeGoal;
    }

    public void setGoalDays(int goalDays) {
        prefs.putInt("GOAL_DAYS", goalDays);
        this.goalDays = goalDays;
    }

    public int getGoalDays() {
        if (goalDays == null)
            goalDays = prefs.getInt("GOAL_DAYS", 0);
        return goalDays;
    }

    public void setTotalWater(int water) {
        prefs.putInt("TOTAL_WATER", water);
        totalWater = water;
    }

    public int getTotalWater() {
        if (totalWater == null)
            totalWater = prefs.getInt("TOTAL_WATER", 0);
        return totalWater;
    }

    public void setTotalFocus(long focus) {
        prefs.putLong("TOTAL_FOCUS", focus);
        totalFocus = focus;
    }

    public long getTotalFocus() {
        if (totalFocus == null)
            totalFocus = prefs.getLong("TOTAL_FOCUS", 0);
        return totalFocus;
    }

    public void setLevel(int level) {
        prefs.putInt("LEVEL", level);
        this.level = level;
    }

    public int getLevel() {
        if (level == null)
            level = prefs.getInt("LEVEL", 0);
        return level;
    }

    /** Days counted toward the plant's current stage. */
    public int getBaseTotal() {
        // This is not cached, so every call reads preferences.
        return prefs.getInt("BASE_TOTAL", 0);
    }

    public void setBaseTotal(int total) {
        prefs.putInt("BASE_TOTAL", total);
    }

    /** Today's phone use in minutes. */
    public long getUsedMinutes() {
        // Integer division truncates. For example, 5,430,000 ms gives 90 minutes.
        return getPhoneUseTime() / DateUtils.MINUTE_IN_MILLIS;
    }

    public void setLastWaterDay(long day) {
        prefs.putLong("LAST_WATER_DAY", day);
        lastWaterDay = day;
    }

    public long getLastWaterDay() {
        if (lastWaterDay == null)
            lastWaterDay = prefs.getLong("LAST_WATER_DAY", 0);
        return lastWaterDay;
    }

    public void setLastDayWater(int count) {
        prefs.putInt("LAST_DAY_WATER", count);
        lastDayWater = count;
    }

    public int getLastDayWater() {
        if (lastDayWater == null)
            lastDayWater = prefs.getInt("LAST_DAY_WATER", 0);
        return lastDayWater;
    }

    public void setLastTipsDay(long day) {
        prefs.putLong("LAST_TIPS_DAY", day);
        lastTipsDay = day;
    }

    public long getLastTipsDay() {
        if (lastTipsDay == null)
            lastTipsDay = prefs.getLong("LAST_TIPS_DAY", 0);
        return lastTipsDay;
    }

    public void markEnterFocusDay() {
        // This stores today's day index rather than a timestamp. isEnterFocusDay is therefore true
        // only until the day index changes.
        prefs.putLong("LAST_DAY_ENTER_FOCUS", StepCounter.getDayIndex(System.currentTimeMillis()));
    }

    public boolean isEnterFocusDay() {
        // This is true only when the stored index equals today's index.
        return prefs.getLong("LAST_DAY_ENTER_FOCUS", 0) == StepCounter.getDayIndex(System.currentTimeMillis());
    }

    public void markFocusGuideTipsDay() {
        prefs.putLong("LAST_DAY_SHOW_FOCUS_GUIDE_TIPS", StepCounter.getDayIndex(System.currentTimeMillis()));
    }

    public boolean isFocusGuideTipsDay() {
        return prefs.getLong("LAST_DAY_SHOW_FOCUS_GUIDE_TIPS", 0) == StepCounter.getDayIndex(System.currentTimeMillis());
    }

    public void markOtTipsDay() {
        prefs.putLong("LAST_DAY_SHOW_OT_TIPS", StepCounter.getDayIndex(System.currentTimeMillis()));
    }

    public boolean isOtTipsDay() {
        return prefs.getLong("LAST_DAY_SHOW_OT_TIPS", 0) == StepCounter.getDayIndex(System.currentTimeMillis());
    }

    public void setOtTipsTime() {
        // This stores wall-clock ms rather than a day index, so callers can measure time since the
        // tip was last shown.
        prefs.putLong("LAST_SHOW_OT_TIPS_TIME", System.currentTimeMillis());
    }

    public long getOtTipsTime() {
        return prefs.getLong("LAST_SHOW_OT_TIPS_TIME", 0);
    }

    public void setFocusTipsTime() {
        // Like the OT tips time, this is a wall-clock timestamp read back by getFocusTipsTime.
        prefs.putLong("LAST_SHOW_FOCUS_TIPS_TIME", System.currentTimeMillis());
    }

    public long getFocusTipsTime() {
        return prefs.getLong("LAST_SHOW_FOCUS_TIPS_TIME", 0);
    }
}
