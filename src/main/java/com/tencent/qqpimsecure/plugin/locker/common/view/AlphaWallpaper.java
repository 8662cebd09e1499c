/*
 * Shows the lock screen wallpaper saved in LockerPrefs, either as an image or in the superclass's
 * gradient mode, and can draw a blurred, dimmed copy of it on top. showDimBackground reads the
 * wallpaper type, reloads only when the type or its source has changed, applies the drawable, and
 * registers a one-time pre-draw listener. That listener builds the blurred copy from whatever
 * bitmap the view then holds. dispatchDraw paints the copy over the image at gaussianBlurAlpha, or
 * fades it out over 400 ms once startGaussianBlurToTransparent is called.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.BlurUtil;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.DateUtil;

import locker.LockerPrefs;
import locker.WallpaperHelper;

import tcs.BitmapUtil;

public class AlphaWallpaper extends WallpaperImageView {
    /**
     * Static, so a single blurred copy is shared by every instance, and each wallpaper load
     * replaces it after its pre-draw pass.
     */
    static BitmapDrawable blurredBackground;
    float gaussianBlurAlpha = 0;
    /**
     * Zero means the fade has not started yet; dispatchDraw records the first frame's time here
     * and sets it back to zero when the fade ends.
     */
    long transitionStartTime = 0;
    boolean transitioning = false;
    int dimColor = 0x66222222;
    private boolean dimEnabled = false;
    boolean wallpaperSet = false;

    private float dimAlpha;

    private int lastWallpaperType = 0;
    private int lastWallpaperId;
    private String lastWallpaperPath;

    public AlphaWallpaper(Context context) {
        super(context);

    }

    public AlphaWallpaper(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any exception from the superclass drawing is swallowed, so that frame just lacks the
        // image.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {}
    }

    /**
     * Ignored in gradient mode, so that mode keeps whatever blur alpha it already had.
     */
    public void setGaussianBlurAlpha(float gaussianBlurAlpha) {
        if (curMode != MODE_DRAW_GRADIENT) {
            this.gaussianBlurAlpha = gaussianBlurAlpha;
            postInvalidate();
        }
    }

    /**
     * The fade needs blurredBackground; while that is null the flag simply stays set, and the fade
     * begins on the first draw after a blurred copy exists.
     */
    public void startGaussianBlurToTransparent() {
        transitioning = true;
        postInvalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Loads the saved wallpaper as soon as the view is inflated, so a view built from XML
        // needs no extra call to show it.
        showDimBackground();
    }

    public void setDimEnable(boolean dimEnable) {
        // Redraws only on a real change, so repeated calls with the same value cost nothing.
        if (this.dimEnabled != dimEnable) {
            this.dimEnabled = dimEnable;
            postInvalidate();
        }
    }

    public void setDimAlpha(float alpha) {
        this.dimAlpha = alpha;
        postInvalidate();
    }

    public static int getColorWithAlpha(int color, float ratio) {
        int newAlpha = 0;
        int alpha = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Scales only the alpha channel and clamps it to between 0 and the original alpha:
        // dimColor 0x66222222 (alpha 102) with ratio 0.5 gives 0x33222222, while a ratio of 2
        // stays at 102.
        newAlpha = (int) (alpha * ratio);
        if (newAlpha < 0)
            newAlpha = 0;
        else if (newAlpha > alpha)
            newAlpha = alpha;
        return Color.argb(newAlpha, r, g, b);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (transitioning && blurredBackground != null) {
            if (transitionStartTime == 0) {
                transitionStartTime = System.currentTimeMillis();
            }
            // Fraction of the 400 ms fade that has elapsed; after 200 ms with gaussianBlurAlpha 1,
            // a = (1 - 0.5) * 255 = 127.
            float r = (System.currentTimeMillis() - transitionStartTime) / 400f;
            if (r >= 1) {
                transitionStartTime = 0;
                transitioning = false;
                r = 1;
                gaussianBlurAlpha = 0;
            }

            int a = (int) ((1 - r) * gaussianBlurAlpha * 255);
            blurredBackground.setAlpha(a);
            blurredBackground.draw(canvas);
            // Schedules the next frame so the fade keeps advancing; after the last frame
            // gaussianBlurAlpha is 0, so the else branch stops drawing.
            invalidate();
        } else if (gaussianBlurAlpha > 0 && blurredBackground != null) {
            blurredBackground.setAlpha((int) (gaussianBlurAlpha * 255));
            blurredBackground.draw(canvas);
        }
    }

    public void showDimBackground() {
        Drawable drawable = null;
        try {
            boolean forceLoad = false;
            // Type 3 selects gradient mode, type 1 a resource id, and any other type a file path.
            int type = LockerPrefs.getInstance().getWallpaperType();
            if (type == 3) {
                switchMode(MODE_DRAW_GRADIENT);
                invalidate();
            } else {
                if (type == 1) {
                    int wallpaperId = WallpaperHelper.toResId(LockerPrefs.getInstance().getWallpaperResource());
                    // Reloads only when the type or the resource changed; otherwise forceLoad
                    // stays false and the method returns early with the current image kept.
                    if (type != lastWallpaperType || lastWallpaperId != wallpaperId) {
                        forceLoad = true;
                        drawable = LockerPlugin.getInstance().getDrawable(wallpaperId);
                        lastWallpaperId = wallpaperId;
                    }
                    switchMode(MODE_DRAW_IMAGE);
                } else {
                    switchMode(MODE_DRAW_IMAGE);

                    String path = LockerPrefs.getInstance().getWallpaperFilePath();

                    if (type != lastWallpaperType || !path.equals(lastWallpaperPath)) {
                        // Decodes the file scaled to the screen size rather than at full
                        // resolution.
                        Bitmap bmp = BitmapUtil.decodeScaled(path, DateUtil.getScreenWidth(getContext()),
                                DateUtil.getScreenHeight(getContext()));
                        if (bmp != null) {
                            forceLoad = true;
                            drawable = new BitmapDrawable(bmp);
                            lastWallpaperPath = path;
                        } else {
                            // If the file cannot be decoded, the saved type is switched to
                            // gradient and the method runs again, which applies gradient mode
                            // instead.
                            LockerPrefs.getInstance().setWallpaperType(3);
                            showDimBackground();
                            return;
                        }
                    }
                }
                if (forceLoad) {
                    // A bitmap decoded from a file for type 2 belongs to this view, so it is
                    // recycled before being replaced below; resource drawables are left alone.
                    if (lastWallpaperType == 2) {
                        final Drawable tmp = getDrawable();
                        if (tmp instanceof BitmapDrawable)
                            ((BitmapDrawable) tmp).getBitmap().recycle();
                    }
                } else {
                    return;
                }
            }
            lastWallpaperType = type;
        } catch (Throwable t) {
        }
        // In gradient mode a null drawable is applied as well, which clears the image.
        if (drawable != null || curMode == MODE_DRAW_GRADIENT) {
            setImageDrawable(drawable);
            wallpaperSet = true;
            installBlurOnPreDraw();
        }
    }

    /**
     * The listener removes itself on its first call, so the blur is built once per wallpaper load,
     * at a point where the measured size used for scaling is known.
     */
    void installBlurOnPreDraw() {
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                try {
                    final Drawable drawable = getDrawable();
                    if (drawable instanceof BitmapDrawable) {
                        createBlurBackground(((BitmapDrawable) drawable).getBitmap());
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return true;
            }
        });
    }

    /**
     * Downscales and blurs the wallpaper, scales it back to screen size and
     * draws the dim overlay on top of it.
     * @param bmp
     */
    void createBlurBackground(Bitmap bmp) {
        // Blurs a copy shrunk by a factor of 8, which is far cheaper (a 1080x1920 view gives
        // 135x240), then stretches the result back to screen size.
        float ratio = 8f;
        Bitmap src = Bitmap.createScaledBitmap(bmp, (int) (getMeasuredWidth() / ratio),
                (int) (getMeasuredHeight() / ratio), true);
        Bitmap blur = BlurUtil.blurBitmap(
                src, 8,
                true);
        int newWidth = DateUtil.getScreenWidth(getContext());
        int newHeight = DateUtil.getScreenHeight(getContext());
        blur = Bitmap.createScaledBitmap(blur, newWidth, newHeight, true);

        // The overlay image is stretched over the whole blurred bitmap to darken it, and the
        // result becomes the shared blurredBackground.
        Bitmap overlay = BitmapFactory.decodeResource(LockerPlugin.getInstance().getResources(),
                R.drawable.o);
        Canvas canvas = new Canvas(blur);
        canvas.drawBitmap(overlay, null, new Rect(0, 0, newWidth, newHeight), null);
        blurredBackground = new BitmapDrawable(LockerPlugin.getInstance().getResources(), blur);
        blurredBackground.setBounds(0, 0, newWidth, newHeight);
    }
}
