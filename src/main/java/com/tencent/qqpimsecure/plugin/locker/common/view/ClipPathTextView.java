/*
 * A QTextView that, when clipLeft is nonzero, hides everything to the left of that x offset by
 * clipping both its own drawing and its child dispatch to the span from clipLeft to the right
 * edge; it is switched to a software layer when it is built.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.tencent.qqpimsecure.plugin.locker.common.SecurityUtil;

import uilib.components.QTextView;

public class ClipPathTextView extends QTextView {

    private int clipLeft;
    private float clipRatio;
    private Rect clipRect = new Rect();

    public ClipPathTextView(Context context) {
        super(context);
        initClipView();
    }

    public ClipPathTextView(Context context, String text) {
        super(context, text);
        initClipView();
    }

    public ClipPathTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initClipView();
    }

    @TargetApi(11)
    private void initClipView() {
        SecurityUtil.useSoftwareLayer(this);
    }

    /**
     * Does not invalidate, so a new offset appears only on the next redraw.
     */
    public void setClipPath(int left, float ratio) {
        clipLeft = left;
        if (clipRatio != ratio) {
            clipRatio = ratio;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The save sits outside the try so that restore always matches it, and the clip never
        // leaks into later drawing on the parent's canvas.
        canvas.save();
        try {
            if (clipLeft != 0) {
                clipRect.set(clipLeft, 0, getWidth(), getHeight());
                canvas.clipRect(clipRect);
            }
        } catch (Exception e) {}
        super.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        if (clipLeft != 0) {
            clipRect.set(clipLeft, 0, getWidth(), getHeight());
            canvas.clipRect(clipRect);
        }
        super.dispatchDraw(canvas);
        canvas.restore();
    }

}
