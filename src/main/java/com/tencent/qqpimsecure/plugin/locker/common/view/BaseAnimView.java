/*
 * A frame layout that draws itself. On every size change it records its size and horizontal
 * centre, then calls initAfterMeasure, which subclasses override.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of the views that draw their own animation: a stroke paint, the view's size and centre,
 * and initAfterMeasure once the size is known.
 */
public class BaseAnimView extends FrameLayout {
    protected Context mContext;
    protected Paint mPaint;
    protected int mViewWidth;
    protected int mViewHeight;
    protected int centerX;
    protected boolean mDoAnimFlag;
    protected Rect mDrawRect = new Rect();
    protected Object mCallBack;

    public BaseAnimView(Context context) {
        super(context);
        init(context);
    }

    public BaseAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // A ViewGroup skips onDraw unless this is cleared, so subclasses could not draw their
        // animation without it.
        setWillNotDraw(false);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    /** Called with the view's size set; subclasses compute their geometry here. */
    public void initAfterMeasure() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;
        // Integer half: a view 101 px wide gives centerX 50.
        centerX = w / 2;
        // This runs on every size change, so subclass geometry is rebuilt after each resize, not
        // only the first layout.
        initAfterMeasure();
    }

    public void setStrokeWidth(float width) {
        mPaint.setStrokeWidth(width);
    }

    public void setPaintColor(int color) {
        mPaint.setColor(color);
    }
}
