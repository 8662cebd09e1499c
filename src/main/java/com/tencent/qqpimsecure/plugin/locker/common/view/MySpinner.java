package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that is made clickable from both constructors. performClick passes straight to
 * Spinner.
 */
public class MySpinner extends Spinner {

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        makeClickable();
    }

    public MySpinner(Context context) {
        super(context);
        makeClickable();
    }

    private void makeClickable() {
        // AdapterView throws on setOnClickListener; an empty listener would only make it clickable.
        this.setClickable(true);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
