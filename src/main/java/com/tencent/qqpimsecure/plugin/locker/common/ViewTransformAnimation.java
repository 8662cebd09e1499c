/*
 * Applies rotation, translation and alpha to a View. Below API 11 it uses a zero-duration,
 * fill-after Animation attached to the view; its applyTransformation writes a matrix built from
 * stored values. From API 11 the static setters call the View's own properties instead. One
 * wrapper per view is kept in a weak cache. Each setter snapshots the old transformed bounds,
 * stores the new value and invalidates the union of old and new bounds in the parent.
 */
package com.tencent.qqpimsecure.plugin.locker.common;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class ViewTransformAnimation extends Animation {

    public static final boolean useLegacyTransform = Build.VERSION.SDK_INT < 11;
    /**
     * Weak keys mean a cached wrapper does not keep a detached view alive.
     */
    private static final WeakHashMap<View, ViewTransformAnimation> wrapperCache = new WeakHashMap<View, ViewTransformAnimation>();
    private float rotation;
    private float translationX;
    private float translationY;
    private float rotationX;
    private float rotationY;
    private float pivotX;
    private float pivotY;
    private boolean hasPivot;
    private final Camera camera = new Camera();
    private float mAlpha = 1.0f;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private final RectF bounds = new RectF();
    private final RectF tempBounds = new RectF();
    private final Matrix matrix = new Matrix();
    /**
     * Weak, so a pending wrapper does not hold its view in memory.
     */
    private WeakReference<View> target;

    // use getWrapper(View) instead
    public ViewTransformAnimation() {

    }

    public static ViewTransformAnimation getWrapper(View view) {
        ViewTransformAnimation anim = wrapperCache.get(view);

        // A new wrapper is made when the view's current animation is no longer this one, for
        // example after another animation replaced it. The new wrapper attaches itself in its
        // constructor.
        if (anim == null || anim != view.getAnimation()) {
            anim = new ViewTransformAnimation(view);
            wrapperCache.put(view, anim);
        }

        return anim;
    }

    private ViewTransformAnimation(View v) {
        // A zero duration with fill-after keeps the stored transformation applied to the view for
        // as long as the animation stays attached.
        setDuration(0);
        setFillAfter(true);

        // hook view to animation
        v.setAnimation(this);
        target = new WeakReference<View>(v);
    }

    /**
     * Records the bounds before a property changes, so invalidateParent can also repaint the area
     * the view is leaving.
     */
    private void refreshBounds() {
        View v = target.get();
        if (v != null) {
            computeBounds(this.bounds, v);
        }
    }

    private void computeBounds(RectF bounds, View v) {
        bounds.set(0, 0, v.getWidth(), v.getHeight());
        final Matrix matrix = this.matrix;
        matrix.reset();
        applyMatrix(matrix, v);
        matrix.mapRect(bounds);
        // The matrix works in the view's local space, so the result is shifted into parent
        // coordinates.
        bounds.offset(v.getLeft(), v.getTop());

        // make sure right >= left, bottom >= top
        if (bounds.right < bounds.left) {
            float t = bounds.right;
            bounds.right = bounds.left;
            bounds.left = t;
        }
        if (bounds.bottom < bounds.top) {
            float t = bounds.top;
            bounds.top = bounds.bottom;
            bounds.bottom = t;
        }
    }

    /**
     * Rotation is applied about the pivot first, then scale, then translation. Scale and
     * translation are post-concatenated, so they act on the already-rotated shape.
     */
    private void applyMatrix(Matrix matrix, View v) {
        final float width = v.getWidth();
        final float height = v.getHeight();
        final boolean hasPivot = this.hasPivot;
        // Without an explicit pivot the view's centre is used.
        final float pX = hasPivot ? pivotX : width / 2f;
        final float pY = hasPivot ? pivotY : height / 2f;

        final float rX = rotationX;
        final float rY = rotationY;
        final float rZ = rotation;
        if ((rX != 0) || (rY != 0) || (rZ != 0)) {
            Camera c = camera;
            c.save();
            c.rotateX(rX);
            c.rotateY(rY);
            c.rotateZ(-rZ);
            c.getMatrix(matrix);
            c.restore();
            // This moves the pivot to the origin, rotates, and moves it back, so the rotation
            // turns around the pivot.
            matrix.preTranslate(-pX, -pY);
            matrix.postTranslate(pX, pY);
        }
        final float sX = scaleX;
        final float sY = scaleY;
        if ((sX != 1.0f) || (sY != 1.0f)) {
            matrix.postScale(sX, sY);
            // Scaling happens about the origin, and this shift puts the pivot back in place. With
            // width 100, pivot 50 and sX 2, the shift is -0.5*100 = -50, so x 50 maps to 100 and
            // then back to 50.
            matrix.postTranslate(-(pX / width) * ((width * sX) - width),
                    -(pY / height) * ((height * sY) - height));
        }

        matrix.postTranslate(translationX, translationY);
    }

    public void setRotation(float rotation) {
        // Setting an unchanged value neither snapshots nor repaints.
        if (this.rotation != rotation) {
            refreshBounds();
            this.rotation = rotation;
            invalidateParent();
        }
    }

    public static void setViewRotation(View v, float value) {
        if (useLegacyTransform) {
            ViewTransformAnimation.getWrapper(v).setRotation(value);
        } else {
            v.setRotation(value);
        }
    }

    public static void setViewTranslationY(View v, float value) {
        if (useLegacyTransform) {
            ViewTransformAnimation.getWrapper(v).setTranslationY(value);
        } else {
            v.setTranslationY(value);
        }
    }

    public void setTranslationY(float translationY) {
        if (this.translationY != translationY) {
            refreshBounds();
            this.translationY = translationY;
            invalidateParent();
        }
    }

    public static void setViewTranslationX(View v, float value) {
        if (useLegacyTransform) {
            ViewTransformAnimation.getWrapper(v).setTranslationX(value);
        } else {
            v.setTranslationX(value);
        }
    }

    public void setTranslationX(float translationX) {
        if (this.translationX != translationX) {
            refreshBounds();
            this.translationX = translationX;
            invalidateParent();
        }
    }

    private void invalidateParent() {
        View v = target.get();
        // A view that has been collected or is unattached has no parent area to repaint.
        if ((v == null) || (v.getParent() == null))
            return;
        final RectF dirty = tempBounds;

        computeBounds(dirty, v);
        dirty.union(bounds);
        final View parent = (View) v.getParent();
        // Floor and ceil widen the float rectangle so partly covered pixels are repainted too.
        parent.invalidate((int) Math.floor(dirty.left), (int) Math.floor(dirty.top),
                (int) Math.ceil(dirty.right), (int) Math.ceil(dirty.bottom));
    }

    public static void setViewAlpha(View v, float value) {
        if (useLegacyTransform) {
            ViewTransformAnimation.getWrapper(v).setAlpha(value);
        } else {
            v.setAlpha(value);
        }
    }

    /**
     * Alpha does not move the view, so only the view itself is invalidated.
     */
    public void setAlpha(float mAlpha) {
        if (this.mAlpha != mAlpha) {
            this.mAlpha = mAlpha;

            View v = target.get();
            if (v != null) {
                v.invalidate();
            }
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        View v = target.get();
        if (v == null)
            return;

        t.setAlpha(mAlpha);
        final Matrix m = t.getMatrix();

        applyMatrix(m, v);
    }
}
