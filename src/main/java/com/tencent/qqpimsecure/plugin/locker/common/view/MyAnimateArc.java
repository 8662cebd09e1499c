/*
 * Turns on AnimateArc's bigger-ring mode in both constructors and measures itself as a square
 * sized by the smaller of the two spec sizes. From that size it derives the centre, the radii and
 * a stroke width, which it applies to both arc paints.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.qqpimsecure.plugin.ulib.components.AnimateArc;

import tcs.LogUtil;

public class MyAnimateArc extends AnimateArc {
    public MyAnimateArc(Context context) {
        super(context);
        initRingRadius();
    }

    public MyAnimateArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRingRadius();
    }

    private void initRingRadius() {
        setRingRadiusBigger();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LogUtil.debug("AnimateArc", "onMeasure");
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        // Spec modes are ignored. For example, 300x80 gives diameter 80, centre 40 and
        // mBgArcRadius (int)(0.89*80/2) = 35.
        if (widthSpecSize <= heightSpecSize) {
            viewWidth = widthSpecSize;
        } else {
            viewWidth = heightSpecSize;
        }

        viewDiameter = viewWidth;
        centerX = viewDiameter / 2;
        centerY = viewDiameter / 2;
        mBgRadius = viewDiameter / 2;
        mBgArcRadius = (int) (0.89f * ((float) viewDiameter) / 2.0f);
        mStrokeWidth = viewDiameter * STROKE_SCALE;
        // With mRingRadiusBigger set, small rings get relatively thicker strokes: x5 below 50 px,
        // x4 below 100, x1.2 below 200, and unchanged from 200 up.
        if (mRingRadiusBigger) {
            if (viewDiameter < 50) {
                mStrokeWidth = mStrokeWidth * 5f;
            } else if (viewDiameter < 100) {
                mStrokeWidth = mStrokeWidth * 4f;
            } else if (viewDiameter < 200) {
                mStrokeWidth = (float) (mStrokeWidth * 1.2);
            }
        }
        mBgArcPaint.setStrokeWidth(mStrokeWidth);
        mDataArcPaint.setStrokeWidth(mStrokeWidth);
        setMeasuredDimension(viewWidth, viewDiameter);
    }
}
