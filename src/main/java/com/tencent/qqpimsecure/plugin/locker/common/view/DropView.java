/*
 * Draws an animated water scene: one drop falls from the top, a spring-based wave surface bends
 * where it lands, a growth-stage plant sits near the bottom, and a DropRenderer draws further
 * drops using the water path. Each draw call advances the level animation, the drop and the wave
 * physics, then reposts an invalidate through mHandler 10 ms later, so the view keeps redrawing
 * itself. Most outside changes arrive as messages that eventHandler handles on the main looper,
 * the same thread as draw. A GLSurf kept as the view's tag is sent the water level and ball
 * counts, and it is removed when a frame-rate check reads below FPS_MIN.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.android.opengl.GLSurf;
import com.tencent.qqpimsecure.plugin.locker.common.FpsCounter;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.DateUtil;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.FocusManager;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.StepFocusItem;

// Renders falling water drops, a wavy water surface and a plant
public class DropView extends FrameLayout implements View.OnClickListener {
    private static final int FPS_MIN = 15; // below this frame rate a static background is shown
    private static final long FPS_TIMES_TO_CHECK = 3000; // delay before the FPS check, in milliseconds
    /**
     * Delay between showing the static background after a low FPS reading and removing the GL
     * surface.
     */
    private static final long FPS_MIN_TIME_INTERVAL = 1000;

    /**
     * Counted down by draw once per frame after the drop crosses the surface; the ball drop fires
     * on the frame the count reaches 0.
     */
    private int a_delay_frames = 12; // frames between a splash and the ball drop

    /**
     * Also the idle gap after which draw forces a wave sync, and the pause checkDropTrigger waits
     * after a ball drop before releasing the next drop.
     */
    private static int dropIntervalMs = 2000; // minimum time between drops, in milliseconds
    /**
     * With the accelerate interpolator, half this time covers a quarter of the height change.
     */
    private static int animDurationMs = 1000; // water level animation duration, in milliseconds

    /**
     * Plant images by growth stage; refreshPlant indexes this with the step focus item's current
     * value, so that value must be 0 to 5.
     */
    private static int[] plantDrawables = {R.drawable.bj, R.drawable.bk, R.drawable.bl, R.drawable.bm, R.drawable.bn, R.drawable.bo};
    private static int plantIndex = 0;
    public static final int gradient_color1 = Color.parseColor("#28cae2");
    public static final int gradient_color2 = Color.parseColor("#042b71"); //构造一个三段式的渐变色
    /**
     * The cast holds because updateWaterGradient installs a LinearGradient, the only shader this
     * class sets on waterPaint.
     */
    public LinearGradient getWaterPaintShader() {
        return (LinearGradient) waterPaint.getShader();
    }

    /**
     * A falling water drop.
     */
    public static class Drop {
        /**
         * Caches the bitmap size so drawing can center the bitmap on (x, y).
         */
        public Drop(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.bitmapWidth = bitmap.getWidth();
            this.bitmapHeight = bitmap.getHeight();
        }

        public float x, y;
        public float velocityX = 0.0F;
        public float velocityY;
        private Bitmap bitmap;
        private Paint alphaPaint = new Paint();
        public int bitmapWidth, bitmapHeight;

        /**
         * Moves by the current velocity before adding gravity, so a drop released at rest moves 0,
         * 0.6, 1.2 pixels on successive frames.
         */
        public void updatePosition(float surfaceHeight) {
            x += velocityX;
            y += velocityY;
            velocityY += 0.6F; // gravity
        }

        /**
         * Draws the bitmap centered on (x, y) through a reused paint whose alpha is set on each
         * call.
         */
        public void drawWithAlpha(Canvas canvas, int alpha) {
            alphaPaint.setAlpha(alpha);
            canvas.save();
            canvas.drawBitmap(bitmap, x - bitmapWidth / 2, y - bitmapHeight / 2, alphaPaint);
            canvas.restore();
        }
    }

    /**
     * Key points controlling wave motion
     */
    public static class WavePoint {
        public static float maxVelocity = 10F;
        public static float dampeningFactor = 0.04F;
        public static float spreadFactor = 0.004F;

        public WavePoint(float x, float restHeight, float height, float velocity) {
            this.restHeight = restHeight;
            this.height = height;
            this.velocity = velocity;
            this.x = x;
        }

        /**
         * The height the spring pulls toward, measured upward from the bottom of the view like
         * height.
         */
        public float restHeight;
        public float x, height;
        public float velocity;

        /**
         * A damped spring step: velocity becomes (restHeight - height) * tension + velocity * (1 -
         * dampening), then height moves by it. With rest 100, height 90, velocity 0 and tension
         * 0.025, velocity becomes 0.25 and height 90.25.
         */
        public void updateVelocity(float dampeningFactor, float tensionFactor, long dt) {
            float restHeightDiff = restHeight - height + 0.0F;
            velocity = restHeightDiff * tensionFactor - velocity * dampeningFactor + velocity;
            height += velocity;
        }
    }

    /**
     * Draws extra drops and is told the view size and water level through setSize.
     */
    private DropRenderer waterSurface;
    /**
     * Rebuilt each frame by drawWaterPath and then handed to waterSurface.draw.
     */
    private Path waterPath = new Path();

    private Drop drop;
    /**
     * Surface sample points, one every waveSpacing pixels across the screen width.
     */
    private WavePoint waves[];

    /**
     * A quarter of the screen height; a level fraction of 0 maps here, and the fill animation ends
     * here.
     */
    private float minWaterHeight;
    private float maxWaterHeight;
    private float waveSpacing;
    private int waveCount;

    /**
     * Set on waterPaint before each fill, but with the gradient shader installed only its alpha
     * affects the result.
     */
    private int waterColor = Color.parseColor("#4cc1c5");
    private int waterColorAlt = Color.parseColor("#98ff64");


    private int dropSize = 20;
    private int dropSizeMax = 51;


    /**
     * True while draw is interpolating the level from startHeight to endHeight; it pauses the
     * falling drop and the renderer's drops.
     */
    private boolean waterAnimating = false;
    /**
     * Snapshot of waterAnimating taken at the start of draw, so the frame on which the animation
     * ends still skips drop and renderer work.
     */
    private boolean wasAnimating = false;
    private float startHeight;
    private float endHeight;
    private Interpolator animInterpolator = new AccelerateInterpolator();
    /**
     * In uptime milliseconds, the same clock draw reads.
     */
    private long animStartTime = 0;

    public float Tension = 0.025F; // spring stiffness pulling points back to their rest height
    public float Dampening = 0.025F; // velocity damping
    public float Spread = 0.25F; // how strongly neighbouring points pull each other
    private float currentWaterHeight; // water level currently applied to the wave points
    /**
     * Level the surface should reach; draw overwrites it each frame during an animation, and
     * updateWaves copies it into currentWaterHeight when asked.
     */
    private float targetWaterHeight = -1;
    private float dropPower = 0.05F; // scales the splash strength

    private FpsCounter fpsCounter;
    private int tempBackgroundResId;
    private ImageView tempBackgroundView;
    private Context mContext;

    /**
     * Drives the redraw loop: draw posts message 0 here after each frame, and every message just
     * invalidates the view.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            invalidate();
        }
    };
    /**
     * Time of the previous frame, used to force a wave sync after an idle gap longer than
     * dropIntervalMs.
     */
    private long lastDrawTime;
    /**
     * Cleared at the start of each frame; when set, updateWaves applies any pending level change.
     * It is set during animations, on a splash, or after an idle gap.
     */
    private boolean needsRedraw;

    /**
     * Makes the next updateWaves skip one physics step; the level sync still runs because it comes
     * before the check.
     */
    public void stopUpdateWaterOnce() {
        skipNextUpdate = true;
    }

    private boolean skipNextUpdate = false;

    public DropView(Context context) {
        super(context);
        init(context);
    }

    public DropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Pushes the wave point under x with the given power.
     */
    private void disturbWave(float x, float power) {
        // With 6.0 px spacing, x = 300 gives index 50 and the loop sets point 50; the clamp keeps
        // the index inside the array for x beyond either edge.
        float fWaveNum = x / waveSpacing;
        int waveNum = (int) clamp(fWaveNum, 0.0F, waveCount - 1);
        for (int waveIndex = Math.max(0, waveNum); waveIndex < Math.min(waveCount - 1, waveNum + 1); waveIndex++) {
            // A negative velocity lowers the point, since heights grow upward.
            waves[waveIndex].velocity = -power;
        }
    }

    /**
     * Applies the target water level to all wave points.
     */
    private void syncWaterHeight() {
        // Rebuilt first so the gradient follows the new level.
        updateWaterGradient();
        float heightDiff = targetWaterHeight - currentWaterHeight; // Calculate the difference between the water level and the previous values
        for (int i = 0; i < waves.length; i++) {
            waves[i].height += heightDiff; // Adjust all current values by this difference
            waves[i].restHeight = targetWaterHeight; // Replace rest values directly
        }
        currentWaterHeight = targetWaterHeight;
        this.waterSurface.setSize(viewWidth, viewHeight, currentWaterHeight); // Synchronize to the renderer
    }

    /**
     * Applies a pending level change when isAnimation is set, then runs one spring step on every
     * point and three neighbour-spreading passes, unless a one-frame skip was requested.
     */
    private void updateWaves(Canvas canvas, boolean isAnimation, long dt) {
        // Water level variable synchronization
        if (isAnimation && currentWaterHeight != targetWaterHeight) {
            syncWaterHeight();
            // The GL surface, when present, is kept as this view's tag and mirrors the level in
            // whole pixels.
            GLSurf glsurf = (GLSurf) getTag();
            if (glsurf != null) {
                glsurf.setWaterHeight((int) currentWaterHeight);
            }
        }
        if (!skipNextUpdate) {
            for (int i = 0; i < waves.length; i++) {
                waves[i].updateVelocity(Dampening, Tension, dt);
            }

            // spread the height differences to neighbouring points
            float deltaHeight[] = new float[waves.length];
            int j;
            // Three passes per frame carry a disturbance further along the surface than a single
            // pass would.
            for (int k = 0; k < 3; k++) {
                // All deltas for a pass are computed before any are applied, so the whole pass
                // works from one snapshot of heights.
                for (j = 1; j < waves.length; j++) {
                    deltaHeight[j] = Spread * (waves[j].height - waves[j - 1].height);
                }

                // Each neighbouring pair moves toward each other: with Spread 0.25, heights 0 and
                // 10 give a delta of 2.5, so the left point gains 2.5 and the right loses 2.5,
                // leaving 2.5 and 7.5.
                for (j = 0; j < waves.length; j++) {
                    if (j > 0) {
                        waves[j - 1].velocity += deltaHeight[j];
                        waves[j - 1].height += deltaHeight[j];
                    }
                    if (j < waves.length - 1) {
                        waves[j + 1].velocity += -deltaHeight[j + 1];
                        waves[j + 1].height += -deltaHeight[j + 1];
                    }
                }
            }
        } else {
            // A skip lasts for one frame only.
            skipNextUpdate = false;
        }
    }

    /**
     * Heights are measured upward, so each screen y is the base minus the point's height; the base
     * sits one pixel below the view's bottom.
     */
    private void drawWaterPath(Canvas canvas, boolean isAnimation, long dt) {
        Path path = waterPath;
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        int viewHeight = DropView.this.viewHeight + 1;
        // The closed shape rises up the left edge, runs across the points, goes down the right
        // edge and returns along the bottom.
        path.moveTo(0, viewHeight);
        path.lineTo(0, viewHeight - waves[0].height);
        float prevY = viewHeight - waves[0].height;
        canvas.save();
        float prevX = 0;
        // Each segment is a quadratic curve whose control point is the midpoint between two
        // neighbouring points.
        for (int j = 1; j < waveCount; j++) {
            float x = waveSpacing * j;
            float y = viewHeight - waves[j].height;
            path.quadTo((prevX + x) / 2, (prevY + y) / 2, x, y);
            prevX = x;
            prevY = y;
        }
        // The last point sits at (waveCount - 1) * waveSpacing, one spacing short of the screen
        // width, so its height is carried on to the right edge.
        path.lineTo(viewWidth, viewHeight - waves[waveCount - 1].height);
        path.lineTo(viewWidth, viewHeight);
        path.close();
        waterPaint.setColor(waterColor);
        canvas.drawPath(path, waterPaint);
        canvas.restore();
    }

    /**
     * Physics runs before the path is built, so the path and the later waterSurface.draw call both
     * see this frame's heights.
     */
    private void drawWater(Canvas canvas, boolean isAnimation, long dt) {
        updateWaves(canvas, isAnimation, dt);
        drawWaterPath(canvas, isAnimation, dt);
    }

    private float clamp(float f, float min, float max) {
        if (f < min) {
            return min;
        } else if (f > max) {
            return max;
        }
        return f;
    }

    // Shows a static background image. Passing 0 starts FPS monitoring; the image is hidden
    // once the GL surface has drawn a frame, and the frame rate is checked 3 seconds later.
    public void setTempbackgroundResId(int tempbackgroundResId) {
        // Created on first use and reused afterward.
        if (tempBackgroundView == null) {
            tempBackgroundView = new ImageView(mContext);
            tempBackgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        // Only a changed id restarts FPS monitoring and reloads the image; a repeated id just
        // reattaches the view and shows it.
        if (this.tempBackgroundResId != tempbackgroundResId) {
            if (tempbackgroundResId == 0) {
                fpsCounter.start(); // Start measuring FPS

                final GLSurf glsurf = (GLSurf) getTag();
                if (glsurf != null) {
                    // The listener removes itself on the first frame, so the hide and the first
                    // FPS check are scheduled once per change to 0.
                    glsurf.registerOnDrawFrameListener(new GLSurf.OnDrawFrameListener() {
                        @Override
                        public void onFrameDrawn() {
                            glsurf.registerOnDrawFrameListener(null);
                            // Hides the static image 100 ms after the GL surface has drawn.
                            eventHandler.sendEmptyMessageDelayed(EVENT_HIDE_TEMP_BACKGROUND, 100);
                            // Start detecting frame rate
                            eventHandler.sendEmptyMessageDelayed(EVENT_CHECK_FPS, FPS_TIMES_TO_CHECK);
                        }
                    });
                }
            }

            this.tempBackgroundResId = tempbackgroundResId;
            // Id 0 loads nothing, so the image view keeps its previous drawable until the hide
            // message arrives.
            applyTempBackground();
        }
        // Added as the last child; super.draw draws children before the water scene is painted
        // over them.
        if (tempBackgroundView.getParent() == null) {
            addView(tempBackgroundView);
        }
        if (tempBackgroundView.getVisibility() != VISIBLE) {
            tempBackgroundView.setVisibility(VISIBLE);
        }
    }

    /**
     * Restarts the level animation from 0 up to minWaterHeight and halts the drop; draw posts
     * EVENT_START_DROP when the animation finishes.
     */
    private void startFillAnimation() {
        stopDrop();
        waterAnimating = true;
        startHeight = 0;
        endHeight = this.minWaterHeight;
        waterSurface.clearDrops();
        targetWaterHeight = 0;
        animStartTime = SystemClock.uptimeMillis();
    }


    /**
     * Only a non-zero id is loaded, through the plugin's resources.
     */
    private void applyTempBackground() {
        int tempbackgroundResId = this.tempBackgroundResId;
        if (tempbackgroundResId != 0) {
            Drawable drawable = LockerPlugin.getInstance().getDrawable(tempbackgroundResId);
            tempBackgroundView.setImageDrawable(drawable);
        }
    }

    private int plantOffset;

    /**
     * Scales the wave image's height to the screen width and takes 39% of it. The integer product
     * and division run before the float factor, so a 720x200 image on a 1080 px screen gives 200 *
     * 1080 / 720 = 300, then 117.
     */
    private void updatePlantOffset() {
        Drawable waterWave = LockerPlugin.getInstance().getDrawable(R.drawable.bi);
        int width = waterWave.getIntrinsicWidth();
        plantOffset = (int) (waterWave.getIntrinsicHeight() * DateUtil.getScreenWidth(mContext) / width * 0.39F);
    }

    /**
     * Refreshes the focus manager, then loads the plant image for the stage held by its first
     * item. Bounds must be set because a drawable paints within its bounds; draw positions the
     * plant by translating the canvas.
     */
    public void refreshPlant() {
        FocusManager manager = FocusManager.getInstance();
        manager.refresh();
        StepFocusItem stepfocusitem = (StepFocusItem) manager.getFocusItem(0);
        int currentStage = stepfocusitem.getCurrentValue();
        plantDrawable = LockerPlugin.getInstance().getDrawable(plantDrawables[currentStage]);
        plantDrawable.setBounds(0, 0, plantDrawable.getIntrinsicWidth(), plantDrawable.getIntrinsicHeight());
        updatePlantOffset();
    }

    /**
     * Distance from the view bottom to the plant top, the same offset draw uses to place it.
     */
    public int getPlantTopDiffFromBottom() {
        return plantDrawable.getIntrinsicHeight() + plantOffset;
    }

    private Paint waterPaint;
    private Drawable plantDrawable;


    /**
     * Added below the drop's bottom edge when recording splashY.
     */
    private static int dropOffsetPx = 45;

    private void init(Context context) {
        // Clears the skip-draw flag a FrameLayout sets by default, which the draw override needs
        // in order to run.
        setWillNotDraw(false);
        mContext = context;
        // In edit mode the method returns here, so every field set below stays unset in the layout
        // preview.
        if (isInEditMode()) {
            return;
        }

        // Relies on mContext, set above, for the screen width used in the plant offset.
        refreshPlant();

        fpsCounter = new FpsCounter();
        waterSurface = new DropRenderer(this);

        // Runs posted state changes on the main looper, the same thread as draw.
        eventHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {

                    // Puts the drop back above the top at rest.
                    case EVENT_SPLASH:
                        drop.y = -drop.bitmapHeight;
                        drop.velocityY = 0;
                        break;

                    case EVENT_START_DROP:
                        startDrop();
                        break;
                    case EVENT_STOP_DROP:
                        stopDrop();
                        break;

                    case EVENT_HIDE_TEMP_BACKGROUND:
                        tempBackgroundView.setVisibility(INVISIBLE);
                        break;

                    case EVENT_CHECK_FPS:
                        int fps = fpsCounter.getFps();
                        if (fps == -1) {
                            // No frame rate available yet, try again later
                            eventHandler.sendEmptyMessageDelayed(EVENT_CHECK_FPS, 3000);
                            break;
                        }
                        // A rate at or above FPS_MIN ends the checks, because nothing schedules
                        // another.
                        if (fps < FPS_MIN) {
                            // The frame rate is low: show the static background, then remove the GL surface
                            setTempbackgroundResId(R.drawable.a3);
                            eventHandler.sendEmptyMessageDelayed(EVENT_REMOVE_GL_SURFACE, FPS_MIN_TIME_INTERVAL);
                        }
                        break;
                    case EVENT_REMOVE_GL_SURFACE:
                        // Remove the GL surface
                        GLSurf surfaceView = (GLSurf) getTag();
                        // Clearing the tag first keeps later calls from reaching the removed
                        // surface.
                        setTag(null);
                        if (surfaceView != null && surfaceView.getParent() != null) {
                            ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
                        }
                        break;
                    case EVENT_FILLWATER_DROP:
                        startFillAnimation();
                        break;
                    case EVENT_CLEAR_WATER:
                        clearAllWater();
                        break;
                    case EVENT_SET_WATER_HEIGHT:
                        // The payload is the Float boxed by postSetWaterHeight.
                        animateWaterLevel(((Float) msg.obj).floatValue());
                        break;
                    default:
                        break;
                }
            }
        };

        // Registering a listener also makes the view clickable, so taps are consumed through
        // super.onTouchEvent.
        setOnClickListener(this);

        // Screen width, not view width, sets the point count and spacing: 1080 px gives 180 points
        // spaced 6.0 px apart.
        waveCount = DateUtil.getScreenWidth(mContext) / 6;
        waves = new WavePoint[waveCount];
        waveSpacing = DateUtil.getScreenWidth(mContext) * 1.0f / waveCount;

        // Integer division: a 1920 px screen gives 480.
        minWaterHeight = DateUtil.getScreenHeight(mContext) / 4;

        maxWaterHeight = DateUtil.getScreenHeight(mContext);

        targetWaterHeight = 0;
        currentWaterHeight = 0;
        // Every point starts flat at level 0 with no velocity; the first constructor argument
        // stores the index, not a pixel x.
        for (int i = 0; i < waves.length; i++) {
            waves[i] = new WavePoint(i, targetWaterHeight, targetWaterHeight, 0);
        }

        drop = new Drop(BitmapFactory.decodeResource(context.getResources(), R.drawable.ak));
        // The drop falls down the horizontal center of the screen.
        drop.x = DateUtil.getScreenWidth(mContext) / 2;

        waterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        waterPaint.setStyle(Paint.Style.FILL);
        waterPaint.setStrokeWidth(0f);
        waterPaint.setColor(Color.RED);
        // The shader installed here, not the red set above, sets the fill's hues.
        updateWaterGradient();


    }


    /**
     * Builds a vertical gradient from 60 px above the water line down to the screen bottom,
     * holding the first color for the top 72 px before fading to the second. At level 480 on a
     * 1920 px screen it starts at y 1380, spans 540 px and begins fading 72 / 540 = 0.133 of the
     * way down; MIRROR tiling reflects it beyond those ends.
     */
    private void updateWaterGradient() {
        int centerX = DateUtil.getScreenWidth(mContext) / 2;
        int height = DateUtil.getScreenHeight(mContext);
        int h = (int) targetWaterHeight;

        int[] colors = {gradient_color1, gradient_color1, gradient_color2};
        float[] positions = {0f, 72.0f / (h + 60), 1f};

        LinearGradient linear = new LinearGradient(centerX, height - h - 60, centerX, height, colors, positions, Shader.TileMode.MIRROR);
        waterPaint.setShader(linear);
    }

    // Moves the water level to a fraction of the range, animated when the change is large
    private void animateWaterLevel(float newWaterHeight) {
        if (newWaterHeight < 0 || newWaterHeight > 1) {
            if (newWaterHeight < 0) {
                newWaterHeight = 0;
            }
            if (newWaterHeight > 1) {
                newWaterHeight = 1;
            }
        }

        // A fraction of 0.5 on a 1920 px screen maps to 480 + 1440 * 0.5 = 1200. Only a jump
        // larger than half the view height is animated; a smaller one is just stored and applied
        // on the next frame that sets needsRedraw.
        targetWaterHeight = (maxWaterHeight - minWaterHeight) * newWaterHeight + minWaterHeight;
        if (Math.abs(targetWaterHeight - currentWaterHeight) > viewHeight / 2) {
            // The drop and renderer drops stop while the level moves; draw restarts the drop when
            // the animation ends.
            stopDrop();
            waterAnimating = true;
            startHeight = currentWaterHeight;
            endHeight = targetWaterHeight;
            waterSurface.clearDrops();
            animStartTime = SystemClock.uptimeMillis();
            refreshWaterSurface();
        }
    }


    /**
     * Set by onSizeChanged; both stay 0 until the first layout.
     */
    private int viewHeight = 0;
    private int viewWidth = 0;

    // Level in [0, 1], mapped between the minimum and the maximum water height
    public void setWaterHeightImmediately(float newWaterHeight) {
        // Changes the fields draw reads directly instead of going through eventHandler.
        if (newWaterHeight < 0 || newWaterHeight > 1) {
            if (newWaterHeight < 0) {
                newWaterHeight = 0;
            }
            if (newWaterHeight > 1) {
                newWaterHeight = 1;
            }
        }

        targetWaterHeight = minWaterHeight + (maxWaterHeight - minWaterHeight) * newWaterHeight;
        // Moves every point at once, then mirrors the level to the GL surface.
        syncWaterHeight();
        GLSurf surfaceView = (GLSurf) getTag();
        if (surfaceView != null) {
            surfaceView.setWaterHeight((int) currentWaterHeight);
        }
        refreshWaterSurface();
    }

    // Sets the water level to 0 and stops dropping
    private void clearAllWater() {
        // Applies level 0 at once, without an animation.
        targetWaterHeight = 0;
        syncWaterHeight();
        stopDrop();
    }

    public void postClearAllWater() {
        // Queued on the main looper, so the clear runs after messages already queued and never in
        // the middle of a draw.
        eventHandler.sendEmptyMessage(EVENT_CLEAR_WATER);
    }

    /**
     * Returns the surface height under x by indexing with x / waveSpacing; for x outside 0 to 800
     * it falls back to the target level.
     */
    public float getHeight(float x) {
        if (x < 0 || x > 800) {
            return targetWaterHeight;
        }
        return waves[(int) (x / waveSpacing)].height;
    }

    /**
     * Set when a ball drop is sent; the next checkDropTrigger call clears it and restarts the
     * interval timer.
     */
    private boolean ballPending = false;
    /**
     * True while the single drop is active; startDrop sets it and stopDrop clears it.
     */
    private boolean dropping = false;
    private long lastDropTime = 0;

    /**
     * Each frame records FPS, advances the level animation, moves the drop and detects its
     * crossing of the surface, counts down to the ball drop, updates and fills the water, draws
     * the plant and renderer drops, and then schedules the next invalidate.
     */
    @SuppressLint("WrongCall")
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        long currentTime = SystemClock.uptimeMillis();
        fpsCounter.recordFrame(canvas, currentTime);

        needsRedraw = false;
        wasAnimating = waterAnimating;
        if (waterAnimating) {
            // At 500 ms elapsed the accelerate curve gives 0.25, so an animation from 0 to 400
            // targets 100.
            int elapsedTime = (int) (currentTime - animStartTime);
            if (elapsedTime >= animDurationMs) {
                waterAnimating = false;
                elapsedTime = animDurationMs;
                eventHandler.sendEmptyMessage(EVENT_START_DROP); // Resume dropping after the animation ends
            }
            targetWaterHeight = animInterpolator.getInterpolation(elapsedTime * 1.0F / animDurationMs) * (endHeight - startHeight) + startHeight;
            needsRedraw = true;
        }

        // The drop moves only on frames that began outside an animation.
        if (!wasAnimating && dropping) {
            // Taken before the move, so splashY is the drop's pre-step bottom edge plus
            // dropOffsetPx.
            float dropY = drop.y - drop.bitmapHeight / 2;
            float h = drop.bitmapHeight;
            if (drop.y < viewHeight) {
                drop.updatePosition(getHeight(drop.x));
                // The drop crosses the water surface in this step
                if (drop.y < viewHeight - currentWaterHeight && drop.y + drop.velocityY >= viewHeight - currentWaterHeight) {
                    // Splash strength grows with the square of speed: at velocityY 20 the push is
                    // 400 * 0.05 = 20.
                    disturbWave(drop.x, drop.velocityY * drop.velocityY * dropPower);
                    splashCountdown = a_delay_frames;
                    splashY = (int) (dropY + h + dropOffsetPx);
                    needsRedraw = true;
                }
                drop.drawWithAlpha(canvas, 255);
            } else {
                // Once the drop is below the view, this decides when to release the next one.
                checkDropTrigger(currentTime);
            }
        }

        // Also decremented on the splash frame, so 12 reaches 0 on the twelfth frame counting that
        // one; the ball drop fires only then, and the next frame takes the count to -1, where it
        // stays.
        if (splashCountdown >= 0) {
            splashCountdown--;
        }
        if (splashCountdown == 0) {
            // Asks for 20 balls at the drop's x; an already pending ball drop blocks repeats.
            triggerBallDrop(20, splashY, (int) drop.x);
        }


        // After a gap of more than 2000 ms since the previous frame, the wave sync is forced.
        if (currentTime - lastDrawTime > dropIntervalMs) {
            needsRedraw = true;
        }

        drawWater(canvas, needsRedraw, currentTime);
        canvas.save();
        int top = DropView.this.viewHeight - plantDrawable.getIntrinsicHeight() - plantOffset;
        canvas.translate(DropView.this.viewWidth / 2 - plantDrawable.getIntrinsicWidth() / 2, top);
        plantDrawable.draw(canvas);
        canvas.restore();
        // Renderer drops are skipped on any frame that began mid-animation.
        if (!wasAnimating) {
            waterSurface.draw(canvas, waterPath, currentTime);
        }

        lastDrawTime = currentTime;

        // Removing first keeps at most one redraw message queued, however often draw runs.
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, 10);
    }

    public void postStartDropWater() {
        eventHandler.sendEmptyMessage(EVENT_START_DROP);
    }

    public void postStopDropWater() {
        eventHandler.sendEmptyMessage(EVENT_STOP_DROP);
    }

    /**
     * Takes a fraction in [0, 1]; values outside it are clamped when the message is handled.
     */
    public void postSetWaterHeight(float f) {
        Message msg = eventHandler.obtainMessage(EVENT_SET_WATER_HEIGHT);
        msg.obj = Float.valueOf(f);
        eventHandler.sendMessage(msg);
    }

    private Path boundsPath = new Path();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        boundsPath.moveTo(0, 0);
        boundsPath.lineTo(0, h);
        boundsPath.lineTo(w, h);
        boundsPath.lineTo(w, 0);
        boundsPath.close();

        // These sizes feed the drawing and the drop's bottom limit; the renderer gets the new size
        // along with the current level.
        viewHeight = h;
        viewWidth = w;
        waterSurface.setSize(w, h, currentWaterHeight);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private int splashCountdown;
    private int splashY;

    /**
     * Marks a ball drop as pending and sends the count to the GL surface unless an animation is
     * running; while one is already pending, nothing happens.
     */
    private void triggerBallDrop(int ballNum, int y, int x) {
        if (!ballPending) {
            ballPending = true;
            if (!waterAnimating) {
                GLSurf t = (GLSurf) getTag();
                if (t != null) {
                    t.setBallNum(ballNum, x);
                }
            }
        }
    }

    /**
     * Called each frame while the drop sits below the view. The first call after a ball drop
     * restarts the timer, so the next drop begins dropIntervalMs (2000 ms) later; a last-drop time
     * ahead of now also releases at once.
     */
    private void checkDropTrigger(long currentTime) {
        if (ballPending) {
            ballPending = false;
            lastDropTime = currentTime;
        }
        if (lastDropTime > currentTime || (currentTime - lastDropTime > dropIntervalMs)) {
            startDrop();
        }
    }

    /**
     * Rewinds the drop above the top only if it has fallen past the bottom, so a call made
     * mid-fall keeps the drop's position.
     */
    private void startDrop() {
        if (drop.y >= viewHeight) {
            drop.y = -drop.bitmapHeight;
            drop.velocityY = 0;
        }
        lastDropTime = SystemClock.uptimeMillis();
        dropping = true;
    }

    public void postFillWaterAndDrop() {
        eventHandler.sendEmptyMessage(EVENT_FILLWATER_DROP);
    }

    /**
     * Also cancels queued start and splash messages, so a start posted at the end of an animation
     * cannot restart a stopped drop.
     */
    private void stopDrop() {
        dropping = false;
        eventHandler.removeMessages(EVENT_START_DROP);
        eventHandler.removeMessages(EVENT_SPLASH);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stop FPS monitoring
        eventHandler.removeMessages(EVENT_CHECK_FPS);
        fpsCounter.stop();
    }

    private Handler eventHandler;
    /**
     * Message codes for eventHandler; mHandler uses code 0 on its own queue.
     */
    private static final int EVENT_START_DROP = 1;
    private static final int EVENT_STOP_DROP = 5;
    private static final int EVENT_FILLWATER_DROP = 6;
    private static final int EVENT_CLEAR_WATER = 7; // Instant clear
    private static final int EVENT_SPLASH = 0;
    private static final int EVENT_HIDE_TEMP_BACKGROUND = 2; // Hide the static background
    private static final int EVENT_CHECK_FPS = 3; // Check FPS
    private static final int EVENT_REMOVE_GL_SURFACE = 4; // Remove the GL surface
    private static final int EVENT_SET_WATER_HEIGHT = 8;

    /**
     * Resets the GL surface's ball count when that surface is present.
     */
    private void refreshWaterSurface() {
        GLSurf surfaceView = (GLSurf) getTag();
        if (surfaceView != null) {
            surfaceView.setBallNum(0, 0);
        }
    }
}
