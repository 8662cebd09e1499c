/*
 * A RelativeLayout that reports each size change to at most one listener, after the superclass has
 * handled it. setOnSizeChangeListener replaces any earlier listener, and passing null stops the
 * reports.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SizeChangeRelativeLayout extends RelativeLayout {
    private OnSizeChangeListener sizeChangeListener;

    public SizeChangeRelativeLayout(Context context) {
        super(context);
    }

    public SizeChangeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeChangeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (this.sizeChangeListener != null) {
            // The listener receives the new and old sizes in pixels, exactly as the framework
            // passed them.
            this.sizeChangeListener.onSizeChanged(w, h, oldw, oldh);
        }
    }


    public void setOnSizeChangeListener(OnSizeChangeListener sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }


    public interface OnSizeChangeListener {

        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
