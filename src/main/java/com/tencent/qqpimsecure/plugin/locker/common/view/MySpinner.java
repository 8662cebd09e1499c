package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

/**
 * Spinner that registers an empty click listener from both constructors. performClick passes
 * straight to Spinner.
 */
public class MySpinner extends Spinner {

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClickListener(context);
    }

    public MySpinner(Context context) {
        super(context);
        initClickListener(context);
    }

    private void initClickListener(Context context) {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
