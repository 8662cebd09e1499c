/*
 * A view that fills the bottom of its area with water up to waterHeight and draws splash circles
 * that rise from the water line along a parabola and disappear after 800 ms. setWaterHeight and
 * setBallNum post an invalidate, so any thread can call them. setBallNum swaps the whole ball
 * array under the view's lock, which onDraw also holds. startRender keeps frames coming: each
 * onDraw asks for the next animation frame until stopRender. The frame listener is called on every
 * draw, whether rendering or not.
 */
package com.tencent.qqpimsecure.plugin.locker.android.opengl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;

/**
 * Stand-in for the plugin's OpenGL water surface, which is not rebuilt here: a plain view that
 * draws the water level and the splash balls thrown up where a drop lands, and calls its frame
 * listener after each frame while rendering.
 */
public class GLSurf extends View {

    public interface OnDrawFrameListener {
        void onFrameDrawn();
    }

    private static final int BALL_LIFE = 800;
    private final Paint waterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private volatile OnDrawFrameListener listener;
    private volatile int waterHeight;
    private boolean rendering;
    /** Each ball: x, start time, horizontal and vertical speed in px per s. */
    private float[][] balls = new float[0][];

    public GLSurf(Context context) {
        super(context);
        waterPaint.setColor(0xFF1565C0);
        ballPaint.setColor(0xCCB3E5FC);
    }

    public void startRender() {
        rendering = true;
        invalidate();
    }

    public void stopRender() {
        rendering = false;
    }

    /** The water level in px up from the bottom. */
    public void setWaterHeight(int height) {
        waterHeight = height;
        postInvalidate();
    }

    /** Throws count balls up at x; 0 clears them. */
    public synchronized void setBallNum(int count, int x) {
        float[][] next = new float[count][];
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < count; i++) {
            // Horizontal speed falls in -150..150 px/s and upward speed in 300..800 px/s; all
            // balls share the given x and the current uptime as their start.
            next[i] = new float[] {x, now, (random.nextFloat() - 0.5f) * 300, 300 + random.nextFloat() * 500};
        }
        // A new array replaces the old one instead of extending it, so the previous splash
        // vanishes at once; count 0 gives an empty array and no balls.
        balls = next;
        postInvalidate();
    }

    public void registerOnDrawFrameListener(OnDrawFrameListener listener) {
        this.listener = listener;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // top counts from the view's top edge; a waterHeight larger than the view gives a negative
        // top, and the water then fills the whole view.
        int top = getHeight() - waterHeight;
        canvas.drawRect(0, top, getWidth(), getHeight(), waterPaint);
        long now = SystemClock.uptimeMillis();
        for (float[] ball : balls) {
            float t = (now - ball[1]) / 1000f;
            // Balls past their life are skipped, but they stay in the array until the next
            // setBallNum.
            if (t * 1000 < BALL_LIFE) {
                // Height above the water is v*t - 600*t²: with v = 300 px/s a ball is back at the
                // line at t = 0.5 s, and Math.min keeps it on the surface for the rest of its 800
                // ms.
                float y = top - (ball[3] * t - 600 * t * t);
                canvas.drawCircle(ball[0] + ball[2] * t, Math.min(y, top), 6, ballPaint);
            }
        }
        // The listener is read once into a local, because another thread may replace it between
        // the null check and the call.
        OnDrawFrameListener l = listener;
        if (l != null) {
            l.onFrameDrawn();
        }
        // When not rendering, the view redraws only when one of the setters invalidates it.
        if (rendering) {
            postInvalidateOnAnimation();
        }
    }
}
