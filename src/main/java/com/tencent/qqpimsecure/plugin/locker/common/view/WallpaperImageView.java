/*
 * An image view with a second drawing mode that paints a vertical gradient with DropRenderer's
 * animated drops on top. MODE_DRAW_GRADIENT is the default: it draws the gradient rectangle, runs
 * the drop animation clipped to the area and invalidates every frame. Any other mode value falls
 * back to QImageView's own drawing. onSizeChanged builds the gradient, bounds, clip path and drop
 * area, either at the view size or, with scaleFitScreen, at a fixed design size that onDraw scales
 * to the view. The showing flag is only stored and returned.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import uilib.components.QImageView;

public class WallpaperImageView extends QImageView implements ShowableView {

    protected int curMode = MODE_DRAW_GRADIENT;
    public static final int MODE_DRAW_IMAGE = 0;
    public static final int MODE_DRAW_GRADIENT = 1;

    private Paint gradientPaint;
    private RectF bounds = new RectF();
    private Path clipPath;

    private DropRenderer dropRenderer;

    private float designWidth;
    private float designHeight;
    /**
     * When true, the geometry uses the design size and onDraw scales it to the view;
     * setScaleFitScreen rebuilds nothing, so it takes effect at the next onSizeChanged.
     */
    private boolean scaleFitScreen = false;
    private boolean showing = false;

    public WallpaperImageView(Context context) {
        super(context);
        init();
    }

    public WallpaperImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setScaleFitScreen(boolean fitScreen, int designWidth, int designHeight) {
        this.scaleFitScreen = fitScreen;
        this.designHeight = designHeight;
        this.designWidth = designWidth;
    }

    private void init() {
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint.setStyle(Paint.Style.FILL);
        gradientPaint.setStrokeWidth(0);

        dropRenderer = new DropRenderer(this);
        clipPath = new Path();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float width = w;
        float height = h;
        if (this.scaleFitScreen) {
            width = this.designWidth;
            height = this.designHeight;
        }
        updateGeometry(width, height);
    }

    private void updateGeometry(float w, float h) {
        LinearGradient gradient = new LinearGradient(0, 0, 0, h, DropView.gradient_color1,
                DropView.gradient_color2, Shader.TileMode.MIRROR);
        gradientPaint.setShader(gradient);
        bounds = new RectF(0, 0, w, h);

        // Passing h as the water level makes DropRenderer place the drops dropHeight / 5 above the
        // top edge.
        dropRenderer.setSize(w, h, h);

        // This rectangle matches bounds, so drops are clipped to the painted area.
        clipPath.reset();
        clipPath.moveTo(0, 0);
        clipPath.lineTo(0, h);
        clipPath.lineTo(w, h);
        clipPath.lineTo(w, 0);
        clipPath.close();
    }

    public void switchMode(int mode) {
        curMode = mode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Example: a 720 x 1280 design in a 1080 x 1920 view scales by 1.5 on both axes; a zero
        // view size skips scaling.
        if (this.scaleFitScreen) {
            int curw = getWidth();
            int curh = getHeight();
            if (curw != 0 && curh != 0) {
                float ratioW = curw / this.designWidth;
                float ratioH = curh / this.designHeight;
                canvas.scale(ratioW, ratioH);
            }
        }
        switch (curMode) {
            case MODE_DRAW_GRADIENT:
                canvas.drawRect(bounds, gradientPaint);
                dropRenderer.draw(canvas, clipPath, SystemClock.uptimeMillis());
                // Invalidating inside onDraw asks for another frame at once, which keeps the drops
                // moving while this mode is active.
                invalidate();
                // Each branch restores the save made at the top of onDraw.
                canvas.restore();
                break;
            default:
                super.onDraw(canvas);
                canvas.restore();
        }
    }

    @Override
    public boolean isShowing() {
        return this.showing;
    }

    @Override
    public void setIsShowing(boolean showing) {
        this.showing = showing;
    }

    @Override
    public View getView() {
        return this;
    }
}
