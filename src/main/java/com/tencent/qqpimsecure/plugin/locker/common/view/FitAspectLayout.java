/*
 * Forces this frame layout's width to its given height times a ratio, and passes the parent's
 * height spec through unchanged.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FitAspectLayout extends FrameLayout {
    private float aspectRatio = 0.5625F; // Default value (width / height)

    public FitAspectLayout(Context context) {
        super(context);
    }

    public FitAspectLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FitAspectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No relayout is requested; the ratio applies at the next measure pass.
     */
    public void setRatio(float ratio) {
        aspectRatio = ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A 1600 px height at the default 9:16 ratio gives an exact 900 px width, whatever width
        // the parent offered.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(heightMeasureSpec) * aspectRatio), MeasureSpec.EXACTLY), heightMeasureSpec);
    }
}
