/*
 * Defines a focus-mode item: a type, a level set against ordered thresholds, a goal, a base total,
 * and a hint whose view state callers clear or hide afterwards.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode;

import android.view.View;

public abstract class FocusItem {
	public abstract int getType();

	public abstract int[] getThresholds();

	public abstract int getCurrentValue();

	public abstract void setValue(int level);

	public abstract String getHint();

	public abstract int getGoal();

	public abstract int getTotal();

	public abstract void setTotal(int total);

	public abstract void clearState();

	public abstract void hideView(View v);
}
