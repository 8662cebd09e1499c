/*
 * Declares callbacks for a count change, with the increment and new total, and for a reset.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode;

public interface FocusCallback {
	public void onCountChanged(int plus, int total);

	public void onReset();
}
