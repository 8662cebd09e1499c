/*
 * Picks the focus-mode tip text from the shared FocusManager session. On the first call of a new
 * day, and for a short while after it, the same reset string is returned. Otherwise, while the
 * session status is 0, the tip is taken from a string array by how far the elapsed value has run.
 * For any other status the result is an empty string. The static justReset flag carries the
 * new-day state from one call to the next.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

import java.util.Date;

public class FocusModeTips {

	public static boolean justReset = false;

	public static String getFocusTip() {
		FocusManager manager = FocusManager.getInstance();
		FocusSession session = manager.getSession();
		String tip = "";
		if (isNewDay()) {
			justReset = true;
			return LockerPlugin.getInstance().getString(R.string.cb);
		} else if (session.status == 0) {
			// One stage per 150000 of elapsed; e.g. 400000 gives stage 2, and anything from
			// 1500000 up, or a negative value, is clamped to 9, the last array index read.
			int stage = (int) (manager.getElapsed() / 150000);
			// After a day reset, the reset tip keeps showing until elapsed reaches 10000.
			if (justReset && manager.getElapsed() < 10000) {
				return LockerPlugin.getInstance().getString(R.string.cb);
			}
			justReset = false;
			if (stage >= 10 || stage < 0) {
				stage = 9;
			}
			String[] arr = LockerPlugin.getInstance().getResources()
					.getStringArray(R.array.j);
			tip = arr[stage];
		} 
		return tip;
	}
	
	/**
	 * The current time is stored on every call, so only the first call on a new day returns true.
	 */
	static boolean isNewDay(){
		boolean reset = false;
		long prev = FocusModeConfig.getInstance().getLastTipsDay();
		long now = System.currentTimeMillis();
		if (!DateUtil.isSameDay(new Date(prev), new Date(now))) {
			reset = true;
			FocusModeConfig.getInstance().setLastTipsDay(
					System.currentTimeMillis());
		}else{
			FocusModeConfig.getInstance().setLastTipsDay(
					System.currentTimeMillis());
		}
		return reset;
	}
	
}
