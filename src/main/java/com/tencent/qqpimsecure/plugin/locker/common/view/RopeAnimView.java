/*
 * Draws a rope hanging from an anchor at the top of the view, with a handle drawable at its lower
 * end, and animates it through a chain of Animation subclasses. The view is its own
 * AnimationListener: onAnimationStart arms drawing on the first run, and onAnimationEnd reads
 * flipPhase, sets the next phase and starts the next animation, so each step begins only when the
 * previous one ends. The animations only update shared fields (ropePath, handle bounds, rotationY,
 * the pivot) and invalidate; onDraw then renders the rope with mPaint and the handle through a
 * Camera rotation. Rope length, anchor and curve scales come from initAfterMeasure; before it runs
 * they are all zero.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import tcs.DimenUtil;

public class RopeAnimView extends BaseAnimView implements View.OnClickListener, Animation.AnimationListener {
    /**
     * Fixed pixel offset used by the curve builders when flipPhase is neither PULL nor FOLD, in
     * place of the length-based control scales.
     */
    private static int ropeSegment = 5;

    final private int dropHeightMax = 200;
    final private int dropWidthA = 100;
    final private int dropWidthB = 100;
    final private int dropHeightB = 500;

    private Drawable handleDrawable;
    private Drawable handleBackDrawable;
    /**
     * One-slot array that applyCornerEffect fills before the rope is drawn with the DRAG bit set.
     */
    private PathEffect[] pathEffects;
    /**
     * Becomes STATE_B between the two rotation halves and returns to STATE_A after the second.
     */
    private int animState = STATE_A;
    /**
     * Handle rotation about the Y axis in degrees, from 0 to 360, written by interpolateRotation.
     */
    private float rotationY;
    /**
     * Together with pivotY, the handle's centre: the rope end's x, and y half a handle below the
     * end. Set only by updateHandlePosition.
     */
    private float pivotX;
    private Camera camera = new Camera();
    private Matrix mMatrix = new Matrix();
    private float pivotY;
    /**
     * Side of the square the handle is drawn in; 32 dp until setDrawable supplies a drawable's
     * intrinsic height.
     */
    private int handleHeight;
    public static final int STATE_A = 1;
    public static final int STATE_B = 2;

    private Paint accentPaint;
    private int ropeLength = 0;

    /**
     * Control-point offsets for the full bend, derived from ropeLength in computeControlFactors.
     */
    private float ctrlX1Scale = 0.0F;
    private float ctrlX2Scale = 0.0F;
    private float ctrlY1Scale = 0.0F;
    private float ctrlY2Scale = 0.0F;

    private int handleOffset = 0;

    private float lastX = -1.0F;
    private float lastY = -1.0F;
    private int minDrawHeight = 0;

    private int[] anchorPoint = new int[2];

    private float[] posBuffer = new float[2];
    private float[] tanBuffer = new float[2];
    private Path ropePath = new Path();
    /**
     * Created on first use, then re-pointed at ropePath with setPath.
     */
    private PathMeasure pathMeasure = null;

    public RopeAnimView(Context ctx) {
        super(ctx);
        accentPaint = new Paint();
        accentPaint.setColor(0xffffff00);
        accentPaint.setStyle(Paint.Style.FILL);

        initDefaults();
    }

    public RopeAnimView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        accentPaint = new Paint();
        accentPaint.setColor(0xffffff00);
        accentPaint.setStyle(Paint.Style.FILL);
        initDefaults();
    }

    private void initDefaults() {
        pathEffects = new PathEffect[1];
        handleHeight = DimenUtil.dip2px(mContext, 32.0F);
        setAnimationCacheEnabled(false);
    }

    /**
     * Takes the handle size from the front drawable's intrinsic height, then resizes the view to
     * ropeLength plus that height via setHeight, which needs layout params already set.
     */
    public void setDrawable(Drawable drawable, Drawable backDrawable) {
        handleDrawable = drawable;
        handleBackDrawable = backDrawable;
        if (drawable != null)
            handleHeight = drawable.getIntrinsicHeight();
        setHeight(ropeLength);
    }

    @Override
    public void initAfterMeasure() {
        super.initAfterMeasure();

        // The rope takes the measured height minus the handle, so rope and handle together fill
        // the view. For example, height 364 with a 64 px handle gives 300.
        if (handleDrawable != null)
            ropeLength = mViewHeight - handleHeight;
        else
            ropeLength = mViewHeight;

        handleOffset = DimenUtil.dip2px(mContext, 10);

        computeAnchor();
        computeControlFactors();
    }

    private void computeControlFactors() {
        // Integer division on ropeLength: for 300 the scales are 100, 100, 200 and 60; for 100,
        // ctrlY1Scale is 33*2 = 66.
        ctrlX1Scale = ropeLength / 3;
        ctrlX2Scale = ropeLength / 3;
        ctrlY1Scale = (ropeLength / 3) * 2;
        ctrlY2Scale = ropeLength / 5;
    }

    private void computeAnchor() {
        // With a handle, the anchor sits half the handle's intrinsic width in from the right edge,
        // so a handle centred under it stays inside the view; otherwise it sits at centerX. Its y
        // is the top, 0.
        int anchorx = centerX;
        if (handleDrawable != null)
            anchorx = mViewWidth - handleDrawable.getIntrinsicWidth() / 2;
        anchorPoint[0] = anchorx;
        anchorPoint[1] = 0;
    }

    private static void applyCornerEffect(PathEffect[] pathEffects, float radius) {
        // The corner radius is fixed at 10, and a new effect is built on each call.
        pathEffects[0] = new CornerPathEffect(10);
    }

    private int flipPhase = 0;

    DropAnim dropAnim = new DropAnim();

    public class DropAnim extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // The rope grows linearly from 0; for example, ropeLength 300 at time 0.5 gives 150.
            // The final frame uses ropeLength itself, so truncation cannot leave it short.
            if (interpolatedTime < 1.0F) {
                updateRopeLength((int) (ropeLength * interpolatedTime));
            } else {
                updateRopeLength(ropeLength);
            }
            invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setDuration(200);
            setFillAfter(true);
            setInterpolator(new LinearInterpolator());
        }
    }

    PullAnim pullAnim = new PullAnim();

    public class PullAnim extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            buildPullPath(interpolatedTime);
            invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setDuration(100);
            setInterpolator(new DecelerateInterpolator());
        }
    }

    FoldAnim foldAnim = new FoldAnim();

    public class FoldAnim extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            buildFoldPath(interpolatedTime);
            invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setInterpolator(new AccelerateInterpolator());
        }
    }

    private void buildPullPath(float percent) {
        if (flipPhase == PULL) {
            // In PULL the bend grows with percent. At percent 1, with ropeLength 300 and anchor x
            // A, the control points are (A,100) and (A-50,200) and the end is (A,240), so the rope
            // bows left and its end rises 60 px.
            buildCurve(anchorPoint[0], anchorPoint[1] + ctrlX1Scale * percent,
                    anchorPoint[0] - ctrlX2Scale * percent, anchorPoint[1] + ctrlY1Scale * percent,
                    anchorPoint[0], ropeLength - ctrlY2Scale * percent);
        } else {
            // At percent 1 the end moves 5 px right and 5 px up, and the second control point lies
            // 22.5 px left of the anchor.
            buildCurve(anchorPoint[0], anchorPoint[1] + ropeSegment * percent,
                    anchorPoint[0] - ropeSegment * 10 * percent, anchorPoint[1] + ctrlY1Scale * percent,
                    anchorPoint[0] + ropeSegment * percent, ropeLength - ropeSegment * percent);
        }
    }

    /**
     * Runs the pull formulas with 1 - percent, so percent 1 restores a straight line from the
     * anchor to (anchor x, ropeLength) in both branches.
     */
    private void buildFoldPath(float percent) {
        if (flipPhase == FOLD) {
            buildCurve(anchorPoint[0], anchorPoint[1] + ctrlX1Scale * (1.0F - percent),
                    anchorPoint[0] - ctrlX2Scale * (1.0F - percent),
                    anchorPoint[1] + ctrlY1Scale * (1.0F - percent),
                    anchorPoint[0], ropeLength - ctrlY2Scale * (1.0F - percent));
        } else {
            buildCurve(anchorPoint[0], anchorPoint[1] + ropeSegment * (1.0F - percent),
                    anchorPoint[0] - ropeSegment * 10 * (1.0F - percent),
                    anchorPoint[1] + ctrlY1Scale * (1.0F - percent),
                    anchorPoint[0] + ropeSegment * (1.0F - percent), ropeLength
                            - ropeSegment * (1.0F - percent));
        }
    }

    /**
     * Straight vertical rope of the given length; unlike updateRopeLength, it leaves the handle
     * bounds untouched.
     */
    private void buildStraightRope(int ropeShortLength) {
        ropePath.reset();
        int cbY = anchorPoint[1] + ropeShortLength;
        ropePath.moveTo(anchorPoint[0], anchorPoint[1]);
        ropePath.lineTo(anchorPoint[0], cbY);
    }

    public class RotateFirstHalfAnim extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            interpolateRotation(0, 180, interpolatedTime);
            invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setFillAfter(true);
            setInterpolator(new AccelerateInterpolator());
        }
    }

    public class RotateSecondHalfAnim extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            interpolateRotation(180, 360, interpolatedTime);
            invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setFillAfter(true);
            setInterpolator(new AccelerateInterpolator());
        }
    }

    /**
     * Linear blend; for example, 180 to 360 at 0.5 gives 270.
     */
    private void interpolateRotation(float from, float to, float percent) {
        float offset = (to - from) * percent;
        rotationY = offset + from;
    }

    /**
     * The path always starts at the anchor. Each control x is averaged with the end x, which
     * halves its sideways offset, and then the handle is moved to the new end.
     */
    private void buildCurve(float ax, float ay, float bx, float by, float cx, float cy) {
        ropePath.reset();
        ropePath.moveTo(anchorPoint[0], anchorPoint[1]);
        ropePath.cubicTo((ax + cx) / 2.0F, ay, (bx + cx) / 2.0F, by, cx, cy);
        updateHandlePosition();
    }

    private void updateRopeLength(int ropeShortLength) {
        ropePath.reset();
        int cbY = anchorPoint[1] + ropeShortLength;
        ropePath.moveTo(anchorPoint[0], anchorPoint[1]);
        ropePath.lineTo(anchorPoint[0], cbY);
        if (handleDrawable != null) {
            // Handle square of side handleHeight, centred on the rope's x and hanging from its
            // end.
            handleDrawable.setBounds(anchorPoint[0] - handleHeight / 2, cbY, anchorPoint[0]
                    + handleHeight / 2, cbY + handleHeight);
        }
    }

    private void updateHandlePosition() {
        if (pathMeasure == null) {
            pathMeasure = new PathMeasure(ropePath, false);
        } else {
            pathMeasure.setPath(ropePath, false);
        }
        // Samples 1 px before the path's end; the handle is centred horizontally on that point
        // with its top edge there.
        pathMeasure.getPosTan(pathMeasure.getLength() - 1.0F, posBuffer, tanBuffer);
        pivotX = posBuffer[0];
        pivotY = posBuffer[1] + handleHeight / 2;
        if (handleDrawable != null)
            handleDrawable.setBounds((int) (posBuffer[0] - handleHeight / 2), (int) posBuffer[1],
                    (int) (posBuffer[0] + handleHeight / 2),
                    (int) (posBuffer[1] + handleHeight));
        if (handleBackDrawable != null)
            handleBackDrawable
                    .setBounds((int) (posBuffer[0] - handleHeight / 2), (int) posBuffer[1],
                            (int) (posBuffer[0] + handleHeight / 2),
                            (int) (posBuffer[1] + handleHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode())
            return;
        // In this class, mDoAnimFlag is set only by onAnimationStart, so nothing of the rope is
        // drawn before the first animation starts.
        if (mDoAnimFlag) {
            drawRopePath(canvas);
            drawHandle(canvas);
        }
    }

    private void drawRopePath(Canvas canvas) {
        // Corner rounding applies only when flipPhase has the DRAG bit set.
        if ((flipPhase & DRAG) != 0) {
            canvas.save();
            applyCornerEffect(pathEffects, 0.0F);
            mPaint.setPathEffect(pathEffects[0]);
            canvas.drawPath(ropePath, mPaint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.drawPath(ropePath, mPaint);
            canvas.restore();
        }
    }

    private void drawHandle(Canvas canvas) {
        if (handleDrawable != null) {
            // Camera state is saved and restored around the rotation; the pre- and
            // post-translations move the pivot to the origin and back, so the handle turns about
            // its own centre.
            camera.save();
            camera.rotateY(rotationY);
            camera.getMatrix(mMatrix);
            mMatrix.preTranslate(-pivotX, -pivotY);
            mMatrix.postTranslate(pivotX, pivotY);
            canvas.concat(mMatrix);
            // Between 90 and 270 degrees the back face is visible
            if (rotationY <= 90 || rotationY >= 270) {
                handleDrawable.draw(canvas);
            } else {
                // onAnimationEnd starts the rotate animations only after checking
                // handleBackDrawable for null.
                handleBackDrawable.draw(canvas);
            }
            camera.restore();
        }
    }

    public void startDropDownAnim() {
        // Collapses the rope to zero before the drop; the posted runnable forces full length 450
        // ms later, whatever the animation's progress.
        updateRopeLength(0);
        // DropAnim.initialize sets 200 ms when the framework first initializes the animation,
        // after this call, so on that run 200 ms replaces the 2000 set here.
        dropAnim.setDuration(2000L);
        runAnim(dropAnim);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                updateRopeLength(ropeLength);
                invalidate();
            }
        }, 450);
    }

    private void runAnim(Animation anim) {
        // Drops any running animation before the next starts. The listener is set on every run so
        // that onAnimationEnd can advance flipPhase.
        clearAnimation();
        anim.setAnimationListener(this);
        startAnimation(anim);
    }

    /**
     * Same as runAnim, but posted after delay ms; used for the 2 s pauses before each rotation
     * half.
     */
    private void runDelayedAnim(final Animation anim, final int delay) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                clearAnimation();
                anim.setAnimationListener(RopeAnimView.this);
                RopeAnimView.this.startAnimation(anim);
            }
        }, delay);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Records the layout bounds in parent coordinates.
        mDrawRect.set(left, top, right, bottom);
    }

    /**
     * Resizes the view to the given length plus the handle and redraws a straight rope; the handle
     * bounds are not moved.
     */
    public void changeRopeLength(int ropeShortLength) {
        setHeight(ropeShortLength);
        buildStraightRope(ropeShortLength);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // flipPhase is 0 only before the first animation, and every later assignment is non-zero,
        // so this branch runs at most once.
        if (flipPhase == 0) {
            flipPhase = DROPPING;
            mDoAnimFlag = true;
        }
    }

    public void startFlip() {
        // Starting at PULL, the chain continues to FOLD and then STATIC.
        flipPhase = PULL;
        pullAnim.setDuration(100L);
        runAnim(pullAnim);

    }

    /**
     * The phase values are distinct bits. flipPhase holds one of them and is compared by equality
     * everywhere except the DRAG test.
     */
    static final int DROPPING = 2;
    static final int PULL = 8;
    static final int FOLD = 32;
    static final int DRAG = 4;

    public static final int FLIP_RUNNING = 16;

    public static final int STATIC = 0x1;
    public static final int FLIP_END = 0x40;
    public static final int SECOND_PART_ROTATE_END = 256;
    public static final int FIRST_PART_ROTATE_END = 128;

    @Override
    public void onAnimationEnd(Animation animation) {
        // Drop chain: DROPPING, then PULL (100 ms), then FOLD (100 ms), then STATIC. Flip chain:
        // FLIP_RUNNING, then FLIP_END (fold, 50 ms), then, with a back drawable, the first
        // rotation half after 2 s and the second after 2 s before STATIC; without a back drawable
        // it goes straight to STATIC. Any other phase becomes STATIC.
        if (flipPhase == DROPPING) {
            flipPhase = PULL;
            pullAnim.setDuration(100L);
            runAnim(pullAnim);
        } else if (flipPhase == PULL) {
            flipPhase = FOLD;
            foldAnim.setDuration(100L);
            runAnim(foldAnim);
        } else if (flipPhase == FOLD) {
            flipPhase = STATIC;
        } else if (flipPhase == FLIP_RUNNING) {
            flipPhase = FLIP_END;
            foldAnim.setDuration(50L);
            runAnim(foldAnim);
        } else if (flipPhase == FLIP_END) {
            if (handleBackDrawable != null) {
                flipPhase = FIRST_PART_ROTATE_END;
                RotateFirstHalfAnim anim = new RotateFirstHalfAnim();
                anim.setDuration(500L);
                runDelayedAnim(anim, 2000);
            } else {
                flipPhase = STATIC;
            }
        } else if (flipPhase == FIRST_PART_ROTATE_END) {
            animState = STATE_B;
            flipPhase = SECOND_PART_ROTATE_END;
            RotateSecondHalfAnim anim = new RotateSecondHalfAnim();
            anim.setDuration(500L);
            runDelayedAnim(anim, 2000);
        } else if (flipPhase == SECOND_PART_ROTATE_END) {
            animState = STATE_A;
            flipPhase = STATIC;
        } else {
            flipPhase = STATIC;
        }
        invalidate();
    }

    /**
     * Adds the handle's intrinsic height so rope and handle both fit; for example, 300 with a 64
     * px handle sets 364. Needs non-null layout params.
     */
    public void setHeight(int h) {
        int fh = h;
        if (handleDrawable != null)
            fh += handleDrawable.getIntrinsicHeight();
        getLayoutParams().height = fh;
        requestLayout();
    }

    public void setAnimState(int animState) {
        this.animState = animState;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onClick(View v) {
        switch (animState) {
            case STATE_A :
                break;
            case STATE_B :
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
