/*
 * Implements the focus item whose level, base total and tip bookkeeping persist in
 * FocusModeConfig. getHint chooses one of three tips and records its choice in state. The guide
 * tip is chosen until LockerPrefs reports that the main guide was shown. After that come a
 * usage-limit tip and then a countdown tip built from the session's phone-use time. clearState and
 * hideView read state to mark the chosen tip as done for the day, so they only act after getHint
 * has set it.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode;

import android.text.format.DateUtils;
import android.view.View;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.bg.pedometer.StepCounter;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

import locker.LockerPrefs;

public class StepFocusItem extends FocusItem {

	/**
	 * Records which tip getHint last returned; clearState and hideView branch on it.
	 */
	private static int TYPE_NONE = 0x00;
	private static int TYPE_COUNTDOWN = 0x01;
	private static int TYPE_LIMIT = 0x02;
	private static int TYPE_PAUSE = 0x03;

	/**
	 * Levels run 0 to 5; the last entry is the top level, where getAccumulatedTotal adds every
	 * goal.
	 */
	private int[] thresholds = new int[] { 0, 1, 2, 3, 4, 5 };
	
	/**
	 * Cached level: null until the first read loads it from prefs, then kept in step by setValue.
	 */
	private Integer currentValue;
	int state = 0;
	FocusModeConfig prefs = FocusModeConfig.getInstance();
	FocusSession session;

	public StepFocusItem(FocusSession session) {
		this.session = session;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public int[] getThresholds() {
		return thresholds;
	}

	@Override
	public int getCurrentValue() {
		if (currentValue == null) {
			currentValue = prefs.getPlantStatus(thresholds[0]);
		}
		return currentValue;
	}

	@Override
	public void setValue(int level) {
		// Writes to prefs as well as the cache, so a new instance reads the same level.
		prefs.setPlantStatus(level);
		currentValue = level;
	}

	@Override
	public String getHint() {
		String text = null;
		// Until the main guide has been shown, the guide tip wins and no tip time stamps are read
		// or written.
		if (!LockerPrefs.getInstance().hasShowMainGuide()) {
			state = TYPE_PAUSE;
			text = LockerPlugin.getInstance().getString(R.string.ap);
		} else {
			long now = System.currentTimeMillis();
			long lastLimitTime = prefs.getOtTipsTime();
			int dayIndexNow = StepCounter.getDayIndex(now);
			int dayIndexLast = StepCounter.getDayIndex(lastLimitTime);
			boolean sameDay = false;
			boolean isRecent = false;
			// The limit tip is eligible on a new day index, or on the same day within three hours
			// of the stored time; e.g. stored at 9:00, it can show again at 11:30 but not at
			// 12:30.
			if (dayIndexNow == dayIndexLast) {
				sameDay = true;
				long diff = now - lastLimitTime;
				if (diff < 3 * DateUtils.HOUR_IN_MILLIS) {
					isRecent = true;
				}
			}
			// triggers on a new day, or within three hours of the last time on the same day
			boolean isTrigger = false;
			if (!sameDay) {
				isTrigger = true;
			} else {
				if (isRecent) {
					isTrigger = true;
				}
			}
			// The limit tip needs all of these: it was not yet marked today, focus mode was not
			// entered today, and more than 30 used minutes.
			if (isTrigger && !prefs.isOtTipsDay() && !prefs.isEnterFocusDay() && prefs.getUsedMinutes() > 30) {
				text = LockerPlugin.getInstance().getString(R.string.ar);
				state = TYPE_LIMIT;
				// The stamp is written only on a day's first trigger, so the three-hour window
				// counts from that first showing.
				if (!sameDay) {
					prefs.setOtTipsTime();
				}
			} else {
				// Otherwise the same day and window test runs against the countdown tip's own time
				// stamp.
				long lastCountdownTime = prefs.getFocusTipsTime();
				dayIndexNow = StepCounter.getDayIndex(now);
				dayIndexLast = StepCounter.getDayIndex(lastCountdownTime);
				sameDay = false;
				isRecent = false;
				if (dayIndexNow == dayIndexLast) {
					sameDay = true;
					long diff = now - lastCountdownTime;
					if (diff < 3 * DateUtils.HOUR_IN_MILLIS) {
						isRecent = true;
					}
				}
				isTrigger = false;
				if (!sameDay) {
					isTrigger = true;
				} else {
					if (isRecent) {
						isTrigger = true;
					}
				}
				if (isTrigger && !prefs.isFocusGuideTipsDay()) {
					String format = LockerPlugin.getInstance().getString(
							R.string.aq);
					// Phone-use time is turned into hours; e.g. 7200000 gives 2.0, and with 1.5
					// used hours 0.5 remain, so the tip is built; with none remaining text stays
					// null.
					float hours = 1.0f * session.getPhoneUseTime() / DateUtils.HOUR_IN_MILLIS;
					float unUsedHours = hours - session.getUsedHours();
					if (unUsedHours > 0) {
						text = String.format(format, session.getUsedHours());
						state = TYPE_COUNTDOWN;
						if (!sameDay) {
							prefs.setFocusTipsTime();
						}
					}
				}
			}
		}
		// Returns null when no tip applies, and state then keeps its earlier value.
		return text;
	}

	@Override
	public int getGoal() {
		// Looks up the goal for the current level in an int array resource; a level past the end
		// of the array gives 0.
		int value = getCurrentValue();
		int goal = 0;
		int[] goals = LockerPlugin.getInstance().getResources()
				.getIntArray(R.array.g);
		if (value < goals.length) {
			goal = goals[value];
		}
		return goal;
	}

	public int getAccumulatedTotal() {
		// Adds the goals of all levels already passed to the stored base; e.g. goals {10, 20, 30},
		// base 5 and level 2 give 5 + 10 + 20 = 35.
		int total = getTotal();
		int level = getCurrentValue();
		int[] goals = LockerPlugin.getInstance().getResources()
				.getIntArray(R.array.g);
		if (level == thresholds[thresholds.length - 1]) {
			for (int goal : goals) {
				total += goal;
			}
		} else {
			for (int i = 0; i < level; i++) {
				total += goals[i];
			}
		}
		return total;
	}

	@Override
	public int getTotal() {
		return prefs.getBaseTotal();
	}

	@Override
	public void setTotal(int base) {
		prefs.setBaseTotal(base);
	}

	@Override
	public void clearState() {
		// Marking the day makes getHint's prefs checks suppress that tip for the rest of the day;
		// the guide tip is not marked.
		if (state == TYPE_COUNTDOWN) {
			prefs.markFocusGuideTipsDay();
		} else if (state == TYPE_LIMIT) {
			prefs.markOtTipsDay();
		}
		state = TYPE_NONE;
	}

	@Override
	public void hideView(View v) {
		// Only the countdown and guide tips hide the view; a limit tip stays visible and keeps its
		// state.
		if (state == TYPE_COUNTDOWN) {
			v.setVisibility(View.GONE);
			prefs.markFocusGuideTipsDay();
			state = TYPE_NONE;
		} else if (state == TYPE_PAUSE) {
			v.setVisibility(View.GONE);
			state = TYPE_NONE;
		}
	}

}
