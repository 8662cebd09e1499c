/*
 * Draws a full-view translucent dark overlay for a two-step guide, cuts an opening into it over
 * one of two caller-supplied rectangles, and places two bitmaps next to that opening. The caller
 * must pass both rectangles through setGuideLocation before the first draw, because the path
 * builders and the rect calculators read them without null checks. The view starts on
 * STATE_GUIDE_2. A tap moves it to STATE_GUIDE_1, and a tap in any other state asks LockerManager
 * to remove the guide. setState stores the step and posts an invalidate, so onDraw picks the
 * matching path and icon pair on the next frame.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.bg.LockerManager;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

public class MainGuideView extends View implements View.OnClickListener {
    private Bitmap iconFirst;
    private Bitmap iconSecondA;
    private Bitmap iconSecondB;

    private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RectF guideRectA;
    private RectF guideRectB;

    private int state;

    public static final int STATE_GUIDE_1 = 0;
    public static final int STATE_GUIDE_2 = 1;

    public MainGuideView(Context context) {
        super(context);

        // With CLEAR mode, drawing a path erases the overlay pixels under it instead of painting
        // them.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        iconFirst = decodeBitmap(LockerPlugin.getInstance().getDrawable(R.drawable.a7));
        iconSecondA = decodeBitmap(LockerPlugin.getInstance().getDrawable(R.drawable.a9));
        iconSecondB = decodeBitmap(LockerPlugin.getInstance().getDrawable(R.drawable.a8));
        setOnClickListener(this);
        setState(STATE_GUIDE_2);
    }

    /**
     * Returns the drawable's bitmap, or null for a null drawable. Any non-null drawable must be a
     * BitmapDrawable, or the cast throws ClassCastException.
     */
    static Bitmap decodeBitmap(Drawable d) {
        Bitmap bitmap;
        if (d == null) {
            bitmap = null;
        } else {
            BitmapDrawable bd = (BitmapDrawable) d;
            bitmap = bd.getBitmap();
        }
        return bitmap;
    }

    public void setGuideLocation(RectF rectA, RectF rectB) {
        guideRectA = rectA;
        guideRectB = rectB;
    }

    public void setState(int state) {
        this.state = state;
        // postInvalidate lets this be called off the UI thread; the redraw happens on a later
        // frame.
        postInvalidate();
    }

    /**
     * Goes down the left edge of rect A, then along a half-circle whose diameter is the rect width
     * and whose centre is the bottom-centre. Sweeping -180 from 180 passes 270, the top point, so
     * the arc bulges up into the rect. For example, left 100, right 200 and bottom 400 give arc
     * box (100,350,200,450) with apex (150,350). The path then rises to y=0 at the right edge and
     * closes back to the top-left corner.
     */
    Path buildFirstGuidePath() {
        Path path = new Path();
        path.moveTo(guideRectA.left, guideRectA.top);
        path.lineTo(guideRectA.left, guideRectA.bottom);
        path.arcTo(new RectF(guideRectA.left, guideRectA.bottom - guideRectA.width() / 2, guideRectA.right, guideRectA
                .bottom + guideRectA.width() / 2), 180, -180);
        path.lineTo(guideRectA.right, 0);
        path.close();
        return path;
    }

    RectF[] computeFirstGuideRects() {
        // 首图位于指引块右下方
        RectF firstRect = new RectF();
        firstRect.left = guideRectA.right;
        firstRect.top = guideRectA.bottom;
        // Icons keep the bitmaps' own pixel size; they are not scaled to the guide rect.
        firstRect.right = firstRect.left + iconFirst.getWidth();
        firstRect.bottom = firstRect.top + iconFirst.getHeight();

        // 次图紧贴首图上方
        RectF secondRect = new RectF();
        secondRect.left = firstRect.left;
        secondRect.bottom = firstRect.top;
        secondRect.right = secondRect.left + iconSecondA.getWidth();
        secondRect.top = secondRect.bottom - iconSecondA.getHeight();
        return new RectF[]{firstRect, secondRect};
    }

    RectF[] computeSecondGuideRects() {
        // 首图从指引块的水平中线开始
        RectF firstRect = new RectF();
        firstRect.left = guideRectB.left;
        firstRect.top = guideRectB.top + guideRectB.height() / 2;
        firstRect.right = firstRect.left + iconFirst.getWidth();
        firstRect.bottom = firstRect.top + iconFirst.getHeight();

        // 次图位于指引块上方
        RectF secondRect = new RectF();
        secondRect.left = firstRect.left;
        secondRect.bottom = guideRectB.top;
        secondRect.right = secondRect.left + iconSecondB.getWidth();
        secondRect.top = secondRect.bottom - iconSecondB.getHeight();
        return new RectF[]{firstRect, secondRect};
    }

    /**
     * Each end arc sits on a square box of side height, centred on the rect's left or right edge,
     * so the opening reaches height/2 past both edges. For example, a height of 60 widens it by 30
     * px on each side. The left arc sweeps 90 to 270 through 180; the right arc sweeps -90 to 90
     * through 0.
     */
    Path buildSecondGuidePath() {
        // 两端为半圆的胶囊形镂空区域
        Path path = new Path();
        path.moveTo(guideRectB.left, guideRectB.bottom);
        path.arcTo(new RectF(guideRectB.left - guideRectB.height() / 2, guideRectB.top, guideRectB.left
                + guideRectB.height() / 2, guideRectB.bottom), 90f, 180f);
        path.lineTo(guideRectB.right, guideRectB.top);
        path.arcTo(new RectF(guideRectB.right - guideRectB.height() / 2, guideRectB.top, guideRectB.right
                + guideRectB.height() / 2, guideRectB.bottom), -90f, 180f);
        path.close();
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dim the whole view first; the clear path then cuts the opening into this fill.
        canvas.drawColor(Color.parseColor("#B3000000"));
        if (state == STATE_GUIDE_1) {
            // A step draws only the dim layer when either of its bitmaps is null. A state other
            // than the two constants also gets only the dim layer.
            if (iconFirst != null && iconSecondA != null) {
                canvas.drawPath(buildFirstGuidePath(), clearPaint);

                RectF[] rects = computeFirstGuideRects();
                canvas.drawBitmap(iconFirst, null, rects[0], bitmapPaint);
                canvas.drawBitmap(iconSecondA, null, rects[1], bitmapPaint);
            }
        } else if (state == STATE_GUIDE_2) {
            if (iconFirst != null && iconSecondB != null) {
                canvas.drawPath(buildSecondGuidePath(), clearPaint);
                RectF[] rects = computeSecondGuideRects();
                canvas.drawBitmap(iconFirst, null, rects[0], bitmapPaint);
                canvas.drawBitmap(iconSecondB, null, rects[1], bitmapPaint);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Two taps finish the guide: the first switches from the starting step 2 to step 1, and
        // the second removes the guide.
        if (state == STATE_GUIDE_2) {
            setState(STATE_GUIDE_1);
        } else {
            LockerManager.getInstance().removeMainGuide();
        }
    }
}
