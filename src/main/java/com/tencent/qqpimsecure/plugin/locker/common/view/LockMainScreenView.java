/*
 * A FrameLayout with one code-only constructor and no behavior of its own.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.content.Context;
import android.widget.FrameLayout;

public class LockMainScreenView extends FrameLayout {

	public LockMainScreenView(Context context) {
		super(context);
	}
}
