/*
 * Draws a circular progress ring: a filled background disc, a full background ring, and a data arc
 * that starts at the bottom of the ring and sweeps clockwise, with round dots at its start and end
 * and optional text at the ring's bottom point. onMeasure fixes a square size and derives the
 * center, radii and stroke width that initRingRect and onDraw read. setRingValue turns a
 * value/count pair into a sweep angle, and animateSweep either jumps there or sets up 20 steps.
 * While steps remain, each onDraw posts a main-thread message that advances one step and
 * invalidates, so drawing and stepping alternate until the steps run out.
 */
package com.tencent.qqpimsecure.plugin.ulib.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

import tcs.LogUtil;

import uilib.components.QView;

public class AnimateArc extends QView {
    protected static final String TAG = "AnimateArc";
    protected int mBgArcColor;
    protected int mBgArcRadius;
    protected int mBgRadius;
    protected Paint mDataArcPaint;
    protected Paint mPointPaint;
    protected int mDataArcColor = -1;

    /**
     * Android measures arc angles clockwise from 3 o'clock, so 90 puts the arc's start at the
     * bottom of the ring, and a 360 sweep draws the whole background ring.
     */
    protected final static float START_ANGLE = 90;
    protected final static float SWEEP_END_ANGLE = 360;
    /**
     * Angular offset of the start dot from the bottom of the ring; at 0 the dot sits exactly at
     * the bottom.
     */
    protected final static float INC_ANGLE = 0;
    protected final static float FULL_CIRCLE = 360;
    /**
     * Sweeps at or below this are treated as zero, both for dot colors and for the unchanged-value
     * check.
     */
    protected final static float COUNT_THRESHOLD_VALUE = 0.0001f;

    /**
     * Stroke width as a fraction of the diameter; onMeasure applies it.
     */
    protected static float STROKE_SCALE = 0.026f;

    /**
     * Angle actually drawn by onDraw; during an animation it moves toward targetSweep one step per
     * frame.
     */
    protected float mSweepAngle;

    protected float mStrokeWidth = 10;
    protected Paint mBgArcPaint;

    /**
     * Ring radius as a fraction of the diameter, which keeps the stroke inside the background
     * disc.
     */
    protected final static float BG_ARC_SCALE = 0.89f;
    protected Paint mBgPointPaint;
    protected int mBottomTextColor = -1;
    protected int centerX;
    protected int centerY;

    protected int viewWidth;
    protected int viewDiameter;
    /**
     * While true, every value change jumps straight to its target and none is animated or skipped.
     */
    protected boolean mRingSnap = true;
    /**
     * Change in degrees, compared with mLastRingValue, that must be exceeded before a change may
     * animate.
     */
    protected float mRingAnimateValue = 5f; //0-360
    /**
     * Last accepted target sweep, not the drawn angle, so mid-animation comparisons use the
     * destination.
     */
    protected float mLastRingValue = 0; //0-360

    // 当前和目标sweep
    private float currentSweep;
    /**
     * Also read by onDraw: the end dot is drawn only once the drawn angle reaches this target's
     * whole degree.
     */
    private float targetSweep;

    // 剩余次数
    private int animateStepsLeft;
    // 每步动画增加的sweep
    private float animateStep;

    protected boolean mRingRadiusBigger = false;
    private RectF ringRectF;

    public AnimateArc(Context context) {
        super(context);
        mContext = context;
        initPaints();
    }

    public AnimateArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initPaints();
    }

    /**
     * Clears only the current and target sweeps; mLastRingValue and any pending animation steps
     * are kept.
     */
    public void reset() {
        currentSweep = 0;
        targetSweep = 0;
    }

    private void initPaints() {
        reset();
        bgColor = LockerPlugin.getInstance().getColor(R.color.circle_bg);
        mBgArcColor = LockerPlugin.getInstance().getColor(R.color.ring_bg);
        mBgPaint = new Paint();
        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(bgColor);
        mBgPaint.setStyle(Paint.Style.FILL);

        mBgArcPaint = new Paint();
        mBgArcPaint.setAntiAlias(true);
        mBgArcPaint.setColor(mBgArcColor);
        mBgArcPaint.setStrokeWidth(mStrokeWidth);
        mBgArcPaint.setStyle(Paint.Style.STROKE);

        mDataArcPaint = new Paint();
        mDataArcPaint.setAntiAlias(true);
        mDataArcPaint.setColor(mDataArcColor);
        mDataArcPaint.setStrokeWidth(mStrokeWidth);
        mDataArcPaint.setStyle(Paint.Style.STROKE);

        mPointPaint = new Paint();
        mPointPaint.setAntiAlias(true);
        mPointPaint.setColor(mDataArcColor);
        mPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mBgPointPaint = new Paint();
        mBgPointPaint.setAntiAlias(true);
        mBgPointPaint.setColor(mBgArcColor);
        mBgPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * Builds ringRectF from the center and radius last stored by onMeasure, unless one already
     * exists; it does not invalidate.
     */
    public void setResource(int dataColor) {
        mDataArcColor = dataColor;
        mDataArcPaint.setColor(mDataArcColor);
        mPointPaint.setColor(mDataArcColor);
        initRingRect();
    }

    /**
     * Example: value 30 with count 100 gives 360 * 30 / 100 = 108 degrees. count must be nonzero,
     * and value equal to count gives a full ring.
     */
    public void setRingValue(float value, float count, boolean animate) {
        float targetSweep = FULL_CIRCLE * value / count;
        animateSweep(targetSweep, animate);
    }

    /**
     * Advances the sweep by one animation step.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main looper; onDraw posts one message per frame while animateStepsLeft
            // is positive, and the invalidate here triggers the next frame.
            currentSweep += animateStep;
            animateStepsLeft--;
            setSweepAngle(currentSweep);
        }
    };

    /**
     * A change can be skipped or stepped only while ring snapping is off: an unchanged whole
     * degree is ignored with no redraw, and a jump above mRingAnimateValue moves in 20 steps or
     * snaps. With ring snapping on, every change snaps to the target.
     */
    private void animateSweep(float toAngle, boolean animate) {
        LogUtil.debug(TAG, "targetSweep = " + toAngle + ", animate = " + animate + ", mTargetSweep = " + this.targetSweep
                + ", mLastRingValue = " + mLastRingValue);

        // Stored before the checks because both helper predicates read the field.
        targetSweep = toAngle;
        if (isRingValueUnchanged()) {
            LogUtil.debug(TAG, "mLastRingValue equal to mTargetSweep ");
        } else {
            if (isRingJumpTooLarge()) {
                LogUtil.debug(TAG, "according to animate, or beyond the value");

                if (animate) {
                    animateStepsLeft = 20;
                    // Example: going from 0 to 108 degrees gives a step of 5.4 degrees, applied
                    // over 20 frames.
                    animateStep = (targetSweep - currentSweep) / animateStepsLeft;
                } else {
                    currentSweep = targetSweep;
                    animateStepsLeft = 0;
                }
            } else {
                LogUtil.debug(TAG, "mLastRingValue approximately equal to mTargetSweep ");
                currentSweep = targetSweep;
                animateStepsLeft = 0;
            }
            // Records the target even while animating, so a repeat of the same value is recognised
            // as unchanged before the animation finishes.
            mLastRingValue = targetSweep;
            // In the animated case currentSweep is unchanged here; the redraw only starts the
            // onDraw and handler chain.
            setSweepAngle(currentSweep);
        }

    }

    private boolean isRingJumpTooLarge() {
        // With the default threshold of 5, a 3-degree change snaps even when animate is true.
        return !mRingSnap && Math.abs(targetSweep - mLastRingValue) > mRingAnimateValue;
    }

    private boolean isRingValueUnchanged() {
        // Compares whole degrees, so 108.2 and 108.9 count as unchanged; a target of zero never
        // counts as unchanged, so a return to zero always redraws.
        return !mRingSnap && targetSweep > COUNT_THRESHOLD_VALUE && (int) targetSweep == (int) mLastRingValue;
    }

    public void setRingSnap(boolean snap) {
        mRingSnap = snap;
    }

    public void setRingAnimateValue(float v) {
        mRingAnimateValue = v;
    }

    private void setSweepAngle(float v) {
        mSweepAngle = v;
        invalidate();
    }

    /**
     * Lets the next onDraw rebuild the rectangle from the current geometry, for example after the
     * size changes.
     */
    public void setRingRectFNull() {
        ringRectF = null;
    }

    /**
     * Takes effect at the next measure and only for diameters under 200 px, where the stroke
     * becomes 1.2 times wider.
     */
    public void setRingRadiusBigger() {
        mRingRadiusBigger = true;
    }

    private void initRingRect() {
        // Built once and reused; later size changes are ignored until setRingRectFNull clears it.
        if (ringRectF == null) {
            ringRectF =
                    new RectF(centerX - mBgArcRadius, centerY - mBgArcRadius, centerX + mBgArcRadius, centerY
                            + mBgArcRadius);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LogUtil.debug(TAG, "onDraw");
        initRingRect();

        //draw background circle
        canvas.drawCircle(centerX, centerY, mBgRadius, mBgPaint);

        //header point
        float x2 = (float) (centerX - Math.sin(Math.toRadians(INC_ANGLE)) * mBgArcRadius);
        // With INC_ANGLE 0, x2 is centerX and y2 is centerY + mBgArcRadius, the bottom of the ring
        // where the arc starts, because screen y grows downward.
        float y2 = (float) (centerY + Math.cos(Math.toRadians(INC_ANGLE)) * mBgArcRadius);

        // The start dot takes the data color once any sweep exists and the background color
        // otherwise.
        if (mSweepAngle > COUNT_THRESHOLD_VALUE) {
            canvas.drawCircle(x2, y2, mStrokeWidth / 2, mPointPaint);
        } else {
            canvas.drawCircle(x2, y2, mStrokeWidth / 2, mBgPointPaint);
        }

        //tail point
        float x3 = centerX + (centerX - x2);
        float y3 = y2;
        canvas.drawCircle(x3, y3, mStrokeWidth / 2, mBgPointPaint);

        //background and data ring
        if (ringRectF != null) {
            // The full background ring is drawn first so the data arc paints over it.
            canvas.drawArc(ringRectF, START_ANGLE, SWEEP_END_ANGLE, false, mBgArcPaint);
            canvas.drawArc(ringRectF, START_ANGLE, mSweepAngle, false, mDataArcPaint);
        }

        //end point of the data arc
        if ((int) mSweepAngle == (int) targetSweep && mSweepAngle > COUNT_THRESHOLD_VALUE) {
            // r is the chord from the start point to the arc's end, which lies at half the sweep
            // angle from the start. Example: a 90-degree sweep gives r = R·√2, so the dot lands at
            // (centerX − R, centerY), the left side of the ring.
            float r = (float) (2 * Math.sin(Math.toRadians(mSweepAngle / 2)) * mBgArcRadius);
            canvas.drawCircle(x2 - (float) (Math.cos(Math.toRadians(mSweepAngle / 2 + INC_ANGLE)) * r), y2
                    - (float) (Math.sin(Math.toRadians(mSweepAngle / 2 + INC_ANGLE)) * r), (mStrokeWidth / 2),
                    mPointPaint);
        }

        // Keeps the animation going: each frame schedules the next step until no steps remain.
        if (animateStepsLeft > 0) {
            mHandler.sendEmptyMessage(0);
        }
        // The text is anchored at the ring's bottom point, midway between the two dots.
        drawBottomText(canvas, (x2 + x3) / 2, (y2 + y2) / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LogUtil.debug(TAG, "onMeasure");
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Uses the shorter side so the ring fits. Example: 400×600 gives diameter 400, center
        // (200,200), ring radius 178 and stroke 10.4.
        if (width > height) {
            viewWidth = height;
        } else {
            viewWidth = width;
        }

        viewDiameter = viewWidth;
        centerX = viewWidth / 2;
        centerY = viewDiameter / 2;

        mBgRadius = viewDiameter / 2;
        mBgArcRadius =
                (int) ((viewDiameter * BG_ARC_SCALE) / 2);

        /* 设置线宽 */
        mStrokeWidth = STROKE_SCALE * viewDiameter;
        if (mRingRadiusBigger && viewDiameter < 200) {
            mStrokeWidth *= 1.2;
        }
        mBgArcPaint.setStrokeWidth(mStrokeWidth);
        mDataArcPaint.setStrokeWidth(mStrokeWidth);

        // Always measures square, using the shorter of the two offered sizes.
        setMeasuredDimension(viewWidth, viewDiameter);
    }

    /**
     * 主背景颜色
     */
    protected int bgColor;
    protected Paint mBgPaint;

    /**
     * 底部文字尺寸比例
     */
    private float bottomTextSizeRate = 0.0833f;

    /**
     * 底部第一个文字
     */
    private CharSequence bottomText;

    /**
     * 底部第二个文字
     */
    private CharSequence bottomSubText;


    /**
     * A new paint is built on every draw, so color changes apply on the next frame.
     */
    private Paint createBottomTextPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mBottomTextColor);
        return paint;
    }

    /**
     * Draws the bottom text, and the sub text below it if set.
     */
    private void drawBottomText(Canvas canvas, float x, float y) {
        if (!TextUtils.isEmpty(bottomText)) {
            // Example: a view width of 400 with the default rate gives 33 px text.
            final int textSize = (int) (viewWidth * bottomTextSizeRate);
            final int textLength = bottomText.length();
            final Paint paint = createBottomTextPaint();
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            if (TextUtils.isEmpty(bottomSubText)) {
                // A single line is shifted down by half the text size so it sits around the anchor
                // point.
                canvas.drawText(bottomText, 0, textLength, x, y + (textSize / 2), paint);
            } else {
                final int subTextLength = bottomSubText.length();
                canvas.drawText(bottomText, 0, textLength, x, y, paint);
                // The sub text is 90% of the main size, and its baseline is one main text size
                // below the first line.
                final int subTextSize = (int) (textSize * 0.9);
                paint.setTextSize(subTextSize);
                canvas.drawText(bottomSubText, 0, subTextLength, x, y + textSize, paint);
            }
        }
    }

    /**
     * setBottomTextSizeRate
     *
     * @param rate (0~1]
     */
    public void setBottomTextSizeRate(float rate) {
        // Values outside (0, 1] are ignored and the previous rate is kept.
        if (rate > 0 && rate <= 1.0f) {
            bottomTextSizeRate = rate;
        }
    }

    public void setBottomText(CharSequence text) {
        bottomText = text;
        postInvalidate();
    }

    public void setBottomText(CharSequence text, CharSequence text2) {
        bottomText = text;
        bottomSubText = text2;
        postInvalidate();
    }

    public void setBgColor(int color) {
        bgColor = color;
        mBgPaint.setColor(bgColor);
        postInvalidate();
    }

    /**
     * Changes both the arc and its dots together, keeping each dot matched to its ring's color.
     */
    public void setArcColor(int dataColor, int bgColor) {
        mDataArcColor = dataColor;
        mDataArcPaint.setColor(mDataArcColor);
        mPointPaint.setColor(mDataArcColor);
        mBgArcColor = bgColor;
        mBgArcPaint.setColor(mBgArcColor);
        mBgPointPaint.setColor(mBgArcColor);
        postInvalidate();
    }

    public void setBottomTextColor(int color) {
        mBottomTextColor = color;
        postInvalidate();
    }
}
