/*
 * Runs a locker page with two modes: a pull mode that shows a rope anchor, and a focus mode that
 * shows a countdown timer, a plant counter, tips and a water drop view. onInterceptTouchEvent sets
 * the pullMode and focusMode flags on ACTION_DOWN. onTouchEvent then sends the gesture to
 * handlePullTouch or handleDragTouch. A long pull calls showFocusMode, and a long upward drag in
 * focus mode captures a small background bitmap and calls enterFocusLock. The main-looper mHandler
 * drives the timer, the water level, the plant count and the tips through message codes.
 * FocusManager supplies the elapsed time and notifies changes through a callback.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.android.opengl.GLConfig;
import com.tencent.qqpimsecure.plugin.locker.android.opengl.GLSurf;
import com.tencent.qqpimsecure.plugin.locker.bg.LockerManager;
import com.tencent.qqpimsecure.plugin.locker.bg.PiLockerUD;
import com.tencent.qqpimsecure.plugin.locker.common.DeviceUtil;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.ViewTransformAnimation;
import com.tencent.qqpimsecure.plugin.locker.common.view.AlphaWallpaper;
import com.tencent.qqpimsecure.plugin.locker.common.view.DropView;
import com.tencent.qqpimsecure.plugin.locker.common.view.RatioImageView;
import com.tencent.qqpimsecure.plugin.locker.common.view.RopeAnimView;
import com.tencent.qqpimsecure.plugin.locker.common.view.ShowableView;

import java.lang.ref.WeakReference;

import locker.LifecycleView;
import locker.SlowInInterpolator;
import locker.ViewManager;

import tcs.DimenUtil;
import tcs.DisplayConfig;

import uilib.components.QTextView;

/**
 * Locker page that shows the rope anchor in pull mode and the focus timer with the
 * water drop view in focus mode.
 * <p/>
 * In pull mode a touch starting on the anchor is taken over; a long enough drag
 * enters focus mode and a short tap flips the rope.
 * In focus mode touches outside the plant count and the tips are taken over; pulling
 * far enough up opens the focus detail page.
 */
public class FocusModeView extends LinearLayout implements ShowableView, LifecycleView {
    /**
     * Public static wall-clock time, written twice in handleDragTouch around the background
     * capture and the detail-view setup.
     */
    public static long test_start_time = 0;


    ViewGroup anchorView;
    ViewGroup ropeContainer;
    private View ropeSizeView;
    private RopeAnimView ropeAnimView;

    FrameLayout contentLayout;
    /**
     * Mask whose alpha follows the drag in focus mode.
     */
    private View maskLayer;

    FrameLayout plantCountLayout;
    QTextView plantCountText;
    QTextView plantBubbleText;

    FocusTimerView timerView;
    QTextView tipsText;
    /**
     * Colour the tips text fades in to.
     */
    private int tipsColor;
    private LinearLayout tipsLayout;
    /**
     * 上一次点击tips的时间
     */
    private long lastTipsClickTime;

    DropView dropView;
    GLSurf glSurface;

    /**
     * Receives the anchor rectangle from anchorPositionTask and shows the focus guide, so it must
     * be set before showFocusMode runs or the first layout pass completes.
     */
    LockerManager lockerManager;

    /**
     * Held weakly so the captured 1/16-size bitmap can be reused across drags while it is still
     * alive, without keeping it from being collected.
     */
    private WeakReference<Bitmap> wallpaperBitmapRef;


    boolean showing = false;
    private boolean resumed = false;

    /**
     * Touch started on the anchor in pull mode
     */
    boolean pullMode = false;

    /**
     * Focusing on timer counting
     */
    boolean focusMode = false;

    /**
     * 轻触绳子运动的点击
     */
    private boolean clickCandidate = false;
    private float downX;
    private float downY;
    private long downTime = 0;
    /**
     * Set in onFinishInflate to 30dp in pixels, and used to widen the anchor's hit area
     * horizontally.
     */
    private int touchSlop;
    /**
     * Created lazily on the first qualifying tap and reused, so repeated taps post the same
     * Runnable instead of allocating new ones.
     */
    private Runnable performClickTask;

    /**
     * Whether GL rendering has been started
     */
    private boolean glStarted = false;

    public FocusModeView(Context context) {
        super(context);
        mContext = context;
    }


    public FocusModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * @return true if this view is showing
     */
    @Override
    public boolean isShowing() {
        return showing;
    }

    /**
     * Sets whether this view is showing.
     *
     * @param isShowing
     */
    @Override
    public void setIsShowing(boolean isShowing) {
        showing = isShowing;
    }


    public void setLockerManager(LockerManager lockerManager) {
        this.lockerManager = lockerManager;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        // Only ACTION_DOWN can start an interception. Once it returns true, the rest of the
        // gesture goes straight to onTouchEvent. In focus mode, touches on the plant counter, or
        // on the tips while tipsLayout is visible, are left to the children so their own click
        // listeners still fire.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (!focusMode && isEventInView(ev, anchorView, touchSlop)) {
                clickCandidate = true;
                downX = ev.getX();
                downY = ev.getY();
                downTime = SystemClock.uptimeMillis();
                pullMode = true;
                focusMode = false;
                intercept = true;
            } else if (focusMode && !isRawEventInView(ev, plantCountLayout)
                    && !(isRawEventInView(ev, tipsText) && tipsLayout.getVisibility() == VISIBLE)) {
                pullMode = false;
                focusMode = true;
                intercept = true;
            } else {
                // A down event that matches neither mode keeps both flags unchanged, so
                // onTouchEvent handles it according to the current flags.
                intercept = super.onInterceptTouchEvent(ev);
            }
        } else {
            intercept = super.onInterceptTouchEvent(ev);
        }
        return intercept;
    }

    /**
     * Compares local coordinates with the view's layout bounds. The slop widens only the left and
     * right edges, and the top and bottom are matched exactly. A null view or event gives false.
     */
    boolean isEventInView(MotionEvent ev, View view, int slop) {
        return view != null && ev != null
                && ev.getX() >= (view.getLeft() - slop) && ev.getX() <= view.getRight() + slop
                && ev.getY() >= view.getTop() && ev.getY() <= view.getBottom();
    }

    /**
     * Uses screen coordinates against the view's global visible rect, so it works for views nested
     * at any depth inside this layout.
     */
    private boolean isRawEventInView(MotionEvent ev, View view) {
        float x = ev.getRawX();
        float y = ev.getRawY();
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom;
    }

    /**
     * Resets to pull mode.
     */
    public void showPullMode() {
        // Gives contentLayout a full-screen size with no top margin, which undoes the offset that
        // showFocusMode adds.
        LayoutParams lp = new LayoutParams(
                DateUtil.getScreenWidth(getContext()),
                DateUtil.getScreenHeight(getContext()));
        contentLayout.setLayoutParams(lp);
        // Passing 0 to updateTimerText shows the full INTERVAL as remaining time, and the count of
        // 0 also fills the bubble text format.
        updatePlantCount(0);
        updateTimerText(0);
        dropView.postClearAllWater();
        focusMode = false;
        pullMode = false;
        tipsText.setVisibility(INVISIBLE);
        dismissMaskLayer();
        if (glSurface != null) {
            glSurface.setBallNum(0, 0);
        }
    }


    private OnShowFocusListener showFocusListener;

    public void setOnShowFocusListener(
            OnShowFocusListener showFocusListener) {
        this.showFocusListener = showFocusListener;
    }

    public void showFocusMode(boolean skipCustomAnimation) {
        if (canUseGlSurface()) {
            startGlRender();
        }

        LayoutParams lp = new LayoutParams(
                DateUtil.getScreenWidth(getContext()),
                DateUtil.getScreenHeight(getContext()));
        // Pushes contentLayout down by one full screen height inside this vertical LinearLayout,
        // while pull mode uses a margin of 0.
        lp.topMargin = DateUtil.getScreenHeight(getContext());
        contentLayout.setLayoutParams(lp);
        focusMode = true;
        pullMode = false;

        setupWaterState(skipCustomAnimation);
        // lockerManager must already be set through setLockerManager, because this call
        // dereferences it without a null check.
        lockerManager.showFocusGuide();
        if (showFocusListener != null) {
            showFocusListener.onShowFocus();
            // The listener fires only once: it is cleared after its first call, so a later entry
            // into focus mode does not notify it again.
            showFocusListener = null;
        }
        if (!skipCustomAnimation) {
            // The tips animation is scheduled one second after the custom fill animation starts,
            // and only when that animation is not skipped.
            mHandler.sendEmptyMessageDelayed(CHECK_TIPS, 1000);
        }
        dismissMaskLayer();
        LockerManager.getInstance().showFocusDetail(true, false, true, true);
        FocusModeConfig.getInstance().markEnterFocusDay();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops rendering before detaching so that glStarted is reset, which lets the next
        // startGlRender add and start the surface again.
        stopGlRender();
        super.onDetachedFromWindow();
    }

    public void resumeFocusMode() {
        // Removing pending MSG_UPDATE_TIME first keeps only one self-rescheduling timer chain
        // alive, which would otherwise tick twice per second after repeated resumes.
        mHandler.removeMessages(MSG_UPDATE_TIME);
        mHandler.sendEmptyMessage(MSG_UPDATE_TIME);
        mHandler.sendEmptyMessage(MSG_UPDATE_PLANTS);
        if (focusMode) {
            if (canUseGlSurface()) {
                startGlRender();
            }

            long elapsedTime = getFocusTime();
            // Multiplying by 1000 before the integer division keeps three decimal places. For
            // example, an elapsed time equal to half of INTERVAL gives 500, so the water height is
            // 0.5.
            float waterHeight = elapsedTime * 1000L / FocusManager.INTERVAL;
            dropView.setWaterHeightImmediately(waterHeight / 1000f);
        }
    }

    /**
     * Returns the anchor's current height, or 0 when the anchor has not been found yet.
     */
    public int getGuaJianHeight() {
        return anchorView != null ? anchorView.getHeight() : 0;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Everything below depends on the inflated children, so this method must run before any
        // mode switch.
        touchSlop = DimenUtil.dip2px(mContext, 30);

        contentLayout = (FrameLayout) findViewById(R.id.v);
        anchorView = (ViewGroup) findViewById(R.id.x);
        maskLayer = findViewById(R.id.w);
        ropeContainer = (ViewGroup) findViewById(R.id.y);
        // Tapping the rope area flips the rope animation. handlePullTouch triggers this listener
        // through performClick when a pull-mode touch turns out to be a tap.
        ropeContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ropeAnimView.startFlip();
            }
        });
        ropeSizeView = findViewById(R.id.z);
        if (!isInEditMode()) {
            // Measures the sizing view without constraints and copies its natural width to the
            // rope container, keeping the layout width when the measured width is 0.
            ropeSizeView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            if (ropeSizeView.getMeasuredWidth() != 0) {
                ViewGroup.LayoutParams lp = ropeContainer.getLayoutParams();
                lp.width = ropeSizeView.getMeasuredWidth();
                ropeContainer.setLayoutParams(lp);
            }

            // Created here but only added to ropeContainer by addRopeAnim in onResume.
            ropeAnimView = new RopeAnimView(mContext);

            // The order matters: dropView must exist before buildContentViews reads
            // getPlantTopDiffFromBottom. Children added later also draw above earlier ones in
            // contentLayout.
            addDropView();
            addBottomImage();
            buildContentViews();
            ViewManager.getInstance(mContext).register(this);
        }
    }

    /**
     * Halves the given value. It is used for every text size set in this class, so 20 becomes 10.
     */
    public static float px2sp(float pxValue) {
        return pxValue / 2;
    }

    void buildContentViews() {
        FrameLayout container = new FrameLayout(mContext);

        plantCountLayout = new FrameLayout(mContext);

        FrameLayout.LayoutParams plantCountParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        plantCountParams.gravity = Gravity.CENTER;

        plantCountText = new QTextView(mContext);
        plantCountText.setTextSize(px2sp(20));
        plantCountText.setTextColor(Color.WHITE);

        plantBubbleText = new QTextView(mContext);
        plantBubbleText.setTextSize(px2sp(20));
        plantBubbleText.setTextColor(Color.WHITE);
        plantBubbleText.setGravity(Gravity.CENTER_VERTICAL);
        plantBubbleText.setVisibility(View.INVISIBLE);
        plantBubbleText.setBackgroundDrawable(LockerPlugin.getInstance().getDrawable(R.drawable.bf));


        final ImageView bg = new ImageView(mContext);
        bg.setImageDrawable(LockerPlugin.getInstance().getDrawable(R.drawable.br));
        // The background image and the count text share centered params, so the number sits on top
        // of the image.
        plantCountLayout.addView(bg, plantCountParams);
        plantCountLayout.addView(plantCountText, plantCountParams);

        plantCountLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the bubble. When the bubble opens, it is placed just below the counter's
                // global bottom edge.
                if (plantBubbleText.getVisibility() == View.VISIBLE) {
                    plantBubbleText.setVisibility(INVISIBLE);
                } else {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) plantBubbleText.getLayoutParams();
                    Rect rect = new Rect();
                    view.getGlobalVisibleRect(rect);

                    // Horizontal distance from the counter's center to contentLayout's right edge.
                    // For example, with a content width of 1080, rect.right of 1000 and a view
                    // width of 80, the result is 1080 - 1000 - 40 = 40.
                    int rightMargin = contentLayout.getWidth() - rect.right - view.getWidth() / 2;
                    if (lp.topMargin != rect.bottom || lp.rightMargin != rightMargin) {
                        lp.topMargin = rect.bottom;
                        lp.rightMargin = rightMargin;
                        plantBubbleText.setLayoutParams(lp);
                    }

                    plantBubbleText.setVisibility(VISIBLE);
                    // Restarting MSG_HIDE_TIPS means the bubble always hides one second after its
                    // most recent opening.
                    mHandler.removeMessages(MSG_HIDE_TIPS);
                    mHandler.sendEmptyMessageDelayed(MSG_HIDE_TIPS, 1000);
                }
            }
        });

        FrameLayout.LayoutParams plantContainerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        plantContainerParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        plantContainerParams.rightMargin = DimenUtil.dip2px(mContext, 13);

        FrameLayout timerLayout = new FrameLayout(mContext);
        timerLayout.addView(plantCountLayout, plantContainerParams);

        // --- 计时器 ---
        timerView = new FocusTimerView(mContext);
        timerView.setTextColor(Color.WHITE);
        timerView.setTextSize(px2sp(56));
        timerView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        timerView.setPadding(10, 5, 10, 5);


        QTextView hint = new QTextView(mContext);
        hint.setTextColor(Color.argb(0x64, 0xFF, 0xFF, 0xFF));
        hint.setTextSize(12.22f);
        hint.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        hint.setText(LockerPlugin.getInstance().getString(R.string.bx));

        // Shows today's count from FocusManager at build time. setupWaterState and resumeFocusMode
        // later refresh it through MSG_UPDATE_PLANTS.
        updatePlantCount(FocusManager.getInstance().getTodayWater());

        FrameLayout.LayoutParams timerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        timerParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        timerParams.leftMargin = DimenUtil.dip2px(mContext, 18);
        timerLayout.addView(timerView, timerParams);

        FrameLayout.LayoutParams timerContainerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        timerContainerParams.gravity = Gravity.TOP | Gravity.LEFT;
        timerContainerParams.topMargin = DimenUtil.dip2px(mContext, 36);
        container.addView(timerLayout, timerContainerParams);

        LinearLayout hintLayout = new LinearLayout(mContext);
        hintLayout.setOrientation(HORIZONTAL);
        hintLayout.setGravity(Gravity.CENTER);
        hintLayout.addView(hint);

        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        hintParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        hintParams.bottomMargin = DimenUtil.dip2px(mContext, 13);
        container.addView(hintLayout, hintParams);

        // --- 提示的文字 ---
        FrameLayout.LayoutParams tipsLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tipsLayoutParams.gravity = Gravity.BOTTOM;
        // Places the tips just above the plant top in dropView. updateTimerText adjusts this
        // margin again if the plant height changes.
        tipsLayoutParams.bottomMargin = dropView.getPlantTopDiffFromBottom();

        tipsText = new QTextView(mContext);
        tipsColor = Color.WHITE;
        // The text starts fully transparent. showTipsWithAnim fades it to tipsColor near the end
        // of its animation, and the shadow stays white.
        tipsText.setTextColor(Color.TRANSPARENT);
        tipsText.setTextSize(px2sp(22));
        tipsText.setShadowLayer(25, 0, 0, Color.WHITE);
        tipsText.setGravity(Gravity.CENTER);

        int tipsPadding = DimenUtil.dip2px(mContext, 10);
        tipsText.setPadding(tipsPadding, 0, tipsPadding, 0);
        tipsText.setBackgroundDrawable(LockerPlugin.getInstance().getDrawable(R.drawable.l));
        tipsText.setVisibility(INVISIBLE);
        tipsText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the tips records the time, which updateTimerText uses to keep new tips
                // hidden for five seconds.
                if (tipsLayout.getVisibility() == VISIBLE) {
                    lastTipsClickTime = SystemClock.uptimeMillis();
                    tipsLayout.setVisibility(INVISIBLE);
                }
            }
        });

        tipsLayout = new LinearLayout(mContext);
        tipsLayout.setOrientation(VERTICAL);
        tipsLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // 提示文字
        LayoutParams txtLayoutParams = new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        txtLayoutParams.bottomMargin = DimenUtil.dip2px(mContext, 5);
        tipsLayout.addView(tipsText, txtLayoutParams);

        container.addView(tipsLayout, tipsLayoutParams);

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        containerParams.gravity = Gravity.CENTER;
        contentLayout.addView(container, containerParams);

        FrameLayout.LayoutParams plantTipsParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        plantTipsParams.gravity = Gravity.RIGHT | Gravity.TOP;
        contentLayout.addView(plantBubbleText, plantTipsParams);
    }

    public void showTipsWithAnim() {
        // Passing true makes the custom interpolator below apply to all three child animations.
        // setFillAfter keeps the final frame after the 800 ms run.
        AnimationSet as = new AnimationSet(true);
        as.setFillAfter(true);
        as.setDuration(800);
        // The first 75% of the time plays the motion through SlowInInterpolator, rescaled to 0..1.
        // The last 25% holds the motion at 1 and fades the text colour in.
        as.setInterpolator(new Interpolator() {
            SlowInInterpolator slowInterpolator = new SlowInInterpolator();
            float threshold = 0.75f;

            @Override
            public float getInterpolation(float input) {
                float result;
                // For example, input 0.875 gives (0.875 - 0.75) / 0.25 = 0.5 as the colour alpha
                // fraction, and input 1 gives full tipsColor.
                if (input > threshold) {
                    tipsText.setTextColor(AlphaWallpaper.getColorWithAlpha(tipsColor, (input - threshold) / (1 - threshold)));
                    result = 1;
                } else {
                    result = slowInterpolator.getInterpolation(input / threshold);
                }
                return result;
            }
        });
        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tipsText.setAnimation(null);
            }
        });
        // Starts the text offset down by the parent's height minus its own height and slides it up
        // to its laid-out position, so this needs a layout pass to have given both views real
        // heights.
        as.addAnimation(new TranslateAnimation(0, 0,
                ((View)tipsText.getParent()).getHeight() - tipsText.getHeight(), 0));
        // Grows from 10% size, pivoting on the text's horizontal center and the parent's bottom
        // edge.
        as.addAnimation(new ScaleAnimation(0.1f, 1, 0.1f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_PARENT, 1));
        as.addAnimation(new AlphaAnimation(0, 1));
        // Resets the colour to transparent before starting, so a repeat run fades in again from
        // nothing.
        tipsText.setTextColor(Color.TRANSPARENT);
        tipsText.setVisibility(VISIBLE);
        tipsText.startAnimation(as);
    }

    public void resetDropViewBackground() {
        if (dropView != null) {
            dropView.setTempbackgroundResId(R.drawable.a3);
        }
    }

    private boolean canUseGlSurface() {
        // GL is used only on API 8 or higher, with an app memory class of at least 32 from
        // DeviceUtil, and while GLConfig.glFailed is false.
        return Build.VERSION.SDK_INT >= 8
                && DeviceUtil.getAppMemoryClass(mContext) >= 32
                && !GLConfig.glFailed;
    }

    private void startGlRender() {
        // The glStarted flag makes repeated calls harmless. The GLSurf instance is created once
        // and kept across stop and start.
        if (!glStarted) {
            glStarted = true;
            if (glSurface == null) {
                glSurface = new GLSurf(mContext);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                glSurface.setLayoutParams(params);
            }
            if (glSurface.getParent() == null) {
                // Index 0 puts the GL surface behind every other child of contentLayout.
                contentLayout.addView(glSurface, 0);
            }
            // The running surface is passed to dropView through its tag, and stopGlRender clears
            // it again.
            dropView.setTag(glSurface);
            glSurface.startRender();
        }
    }

    private void stopGlRender() {
        if (glStarted) {
            glStarted = false;
            // Clearing the tag first means dropView no longer finds the surface once rendering
            // stops.
            dropView.setTag(null);
            if (glSurface != null) {
                glSurface.stopRender();
            }
        }
    }

    void addBottomImage() {
        ImageView bottomImage = new RatioImageView(mContext);
        bottomImage.setImageDrawable(LockerPlugin.getInstance().getDrawable(R.drawable.bi));
        bottomImage.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams bottomImageParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bottomImageParams.gravity = Gravity.BOTTOM;
        // Added after the drop view, so it draws above the drop view at the bottom of
        // contentLayout.
        contentLayout.addView(bottomImage, bottomImageParams);
    }

    void addDropView() {
        dropView = new DropView(mContext);
        // The same temporary background is restored on every exit from focus mode. setupWaterState
        // clears it to 0 when GL is used.
        dropView.setTempbackgroundResId(R.drawable.a3);
        contentLayout.addView(dropView, new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }


    /**
     * 位置偏移，仅影响绘制，不影响事件。用于像素级的动画效果。
     */
    int scrollOffset = 0;

    /**
     * Bound to the main looper, so FocusManager callbacks from any thread end up updating views on
     * the UI thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Recomputes the countdown every second and moves the water only in focus mode.
                // The chain stops when the screen goes off or focus mode ends, and a later resume
                // restarts it.
                case MSG_UPDATE_TIME: {
                    long elapsedTime = getFocusTime();
                    updateTimerText(elapsedTime);
                    if (focusMode) {
                        updateWaterLevel(elapsedTime);
                    }
                    if (isTimerRunning()) {
                        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000);
                    }
                    break;
                }
                case MSG_UPDATE_PLANTS: {
                    int plantCount = FocusManager.getInstance().getTodayWater();
                    updatePlantCount(plantCount);
                    break;
                }
                // Sent when FocusManager reports a count change, so the plant redraws and the
                // timer text is refreshed at once.
                case MSG_REFRESH_PLANT: {
                    dropView.refreshPlant();
                    long elapsedTime = getFocusTime();
                    updateTimerText(elapsedTime);
                    break;
                }
                case MSG_HIDE_TIPS: {
                    plantBubbleText.setVisibility(INVISIBLE);
                    break;
                }

                // Sent one second after focus mode starts with its custom animation, to play the
                // tips entrance.
                case CHECK_TIPS: {
                    showTipsWithAnim();
                    break;
                }
            }
        }
    };


    public static final int MSG_UPDATE_TIME = 1;
    public static final int MSG_UPDATE_PLANTS = 2;
    public static final int MSG_REFRESH_PLANT = 3;
    public static final int MSG_HIDE_TIPS = 4;

    public static final int CHECK_TIPS = 5;


    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();

        // The offset, set while dragging in pull mode, moves every child down when drawn, and the
        // canvas state is restored afterwards.
        canvas.translate(0, scrollOffset);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    /**
     * Handles touches in pull mode: a long enough drag enters focus mode, a short tap
     * flips the rope.
     *
     * @param event The motion event
     * @return always true
     */
    boolean handlePullTouch(MotionEvent event) {
        int action = event.getAction();
        float y = event.getY();
        float x = event.getX();
        long moment = SystemClock.uptimeMillis();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Every pull gesture starts from a zero offset, so a cancelled earlier drag leaves
                // nothing shifted.
                startY = y;
                deltaY = 0;
                scrollOffset = 0;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release, the absolute value is used, so a drag of more than a third of the
                // screen height in either direction enters focus mode. For example, on a screen
                // 1920 pixels tall the drag must exceed 640 pixels.
                deltaY = startY - y;

                if (Math.abs(deltaY) > DisplayConfig.screenHeight / 3) {
                    PiLockerUD.getInstance().reportSimple(264724);
                    showFocusMode(false);
                    focusMode = true;
                    pullMode = false;
                } else {
                    if (clickCandidate) {
                        clickCandidate = false;
                        // A tap means the finger moved less than one pixel on both axes from the
                        // intercepted down point and lifted within 500 ms. clickCandidate is
                        // cleared either way.
                        if (Math.abs(downX - x) < 1 && Math.abs(downY - y) < 1 && moment - downTime < 500) {
                            if (performClickTask == null) {
                                performClickTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        ropeContainer.performClick();
                                    }
                                };
                            }
                            // View.post returns false when the Runnable could not be queued, and
                            // in that case the click is performed directly so the tap is not lost.
                            if (!post(performClickTask)) {
                                ropeContainer.performClick();
                            }
                        }
                    }

                    focusMode = false;
                    pullMode = false;
                }
                // The offset is cleared on every release, so the content snaps back to its place
                // whether or not focus mode was entered.
                scrollOffset = 0;
                postInvalidate();

                break;
            case MotionEvent.ACTION_MOVE:
                deltaY = startY - y;
                // Upward movement is clamped to 0, so only a downward drag shifts the drawing, and
                // scrollOffset equals the downward distance.
                if (deltaY > 0) {
                    deltaY = 0;
                }
                if (deltaY <= 0) {
                    scrollOffset = (int) -deltaY;
                    postInvalidate();
                }
                break;
        }
        return true;
    }

    /* package */ float startY = 0;

    float pendingX = 0, deltaY = 0;
    float pendingY = 0;

    /**
     * Handles focus-mode drags. The mask fades in as the finger moves up, and releasing more than
     * a sixth of the screen height above the start captures a blurred-size background and enters
     * the focus lock. Shorter releases hide the mask again.
     */
    boolean handleDragTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                deltaY = 0;
                scrollOffset = 0;
                // Moves the mask to the last child slot so it draws above everything that was
                // added later, including the GL surface and the plant bubble.
                if (contentLayout.getChildAt(contentLayout.getChildCount() - 1) != maskLayer) {
                    ((ViewGroup) maskLayer.getParent()).removeView(maskLayer);
                    contentLayout.addView(maskLayer);
                }
                // The mask starts invisible in alpha but visible in layout, so ACTION_MOVE can
                // fade it in smoothly.
                ViewTransformAnimation.setViewAlpha(maskLayer, 0);
                maskLayer.setVisibility(VISIBLE);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                deltaY = startY - event.getY();
                // For example, on a screen 1920 pixels tall the threshold is 320 pixels of upward
                // movement.
                if (deltaY > (DateUtil.getScreenHeight(mContext) / 6)) {
                    focusMode = false;
                    pullMode = false;
                    dropView.postStopDropWater();
                    dropView.setTempbackgroundResId(R.drawable.a3);

                    test_start_time = System.currentTimeMillis();
                    FocusModeDetailView focusModeDetailView = LockerManager.getInstance().getFocusDetailView(false);

                    boolean isCaptureSuc = false;
                    try {
                        // The capture may fail, for example when Bitmap.createBitmap rejects a
                        // zero size for content narrower than 16 pixels. The exception is
                        // swallowed and the backup wallpaper is shown instead.
                        Bitmap b = captureBackground(wallpaperBitmapRef == null ? null : wallpaperBitmapRef.get());
                        if (b != null) {
                            // A new bitmap is stored only when there was none to reuse. A reused
                            // bitmap was drawn over in place, so the reference already points to
                            // it.
                            if (wallpaperBitmapRef == null || wallpaperBitmapRef.get() == null) {
                                wallpaperBitmapRef = new WeakReference<Bitmap>(b);
                            }
                            focusModeDetailView.inputBgBitmap(b);
                            focusModeDetailView.bgWallpaper.setImageBitmap(b);
                            focusModeDetailView.bgWallpaperBackup.setVisibility(GONE);
                            isCaptureSuc = true;
                        }

                    } catch (Exception ex) {
                    }

                    test_start_time = System.currentTimeMillis();

                    // The detail view must show something, so its backup wallpaper becomes visible
                    // when no capture reached it.
                    if (!isCaptureSuc) {
                        focusModeDetailView.bgWallpaperBackup.setVisibility(VISIBLE);
                    }
                    enterFocusLock();

                } else {
                    // A release below the threshold only hides the mask, and focus mode, the timer
                    // and the water keep running.
                    maskLayer.setVisibility(GONE);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                deltaY = startY - event.getY();

                // The alpha grows linearly up to the release threshold and is capped at 1. For
                // example, 160 pixels on a screen 1920 pixels tall gives 160 / 320 = 0.5. A
                // downward drag produces a negative value.
                float alpha = 1.0f * deltaY / (DateUtil.getScreenHeight(mContext) / 6);
                alpha = alpha > 1 ? 1 : alpha;
                ViewTransformAnimation.setViewAlpha(maskLayer, alpha);
                break;
            default:
                break;
        }
        return true;
    }

    public void dismissMaskLayer() {
        maskLayer.setAnimation(null);
        maskLayer.setVisibility(GONE);
        maskLayer.postInvalidate();
    }

    private Bitmap captureBackground(Bitmap b) {

        // Each side is divided by 16 with integer division, so content of 1080 by 1920 gives a 67
        // by 120 bitmap. A reused bitmap keeps its earlier size.
        if (b == null) {
            // Bitmap at 1/16 of the content size
            b = Bitmap.createBitmap(contentLayout.getWidth() / 16,
                    contentLayout.getHeight() / 16,
                    Bitmap.Config.ARGB_8888);
        }
        Canvas c = new Canvas(b);
        // Scales the full-size draw down to fit the small bitmap, which keeps the memory use low.
        c.scale(1.0f / 16, 1.0f / 16);

        // Called just before the draw, so that one drawing pass of dropView does not advance the
        // water.
        dropView.stopUpdateWaterOnce();
        contentLayout.draw(c);

        return b;
    }

    private long getFocusTime() {
        // Clamps the elapsed time to the range 0 to INTERVAL. A negative value calls
        // FocusManager.start(), and a value over INTERVAL calls tickNow().
        long elapsedTime = FocusManager.getInstance().getElapsed();
        if (elapsedTime < 0) {
            elapsedTime = 0;
            FocusManager.getInstance().start();
        } else if (elapsedTime > FocusManager.INTERVAL) {
            elapsedTime = FocusManager.INTERVAL;
            FocusManager.getInstance().tickNow();
        }
        return elapsedTime;
    }

    private boolean isTimerRunning() {
        // The timer chain keeps going only while LockerManager reports the screen on and this view
        // is in focus mode.
        return LockerManager.getInstance().screenOn && focusMode;
    }

    public void stopFocusMode() {
        // Stops only the GL render. The drop view and the timer messages are left to cleanUp.
        if (focusMode) {
            stopGlRender();
        }
    }

    private void updateTimerText(long elapsedTime) {
        // Shows the remaining time, INTERVAL minus elapsed, through the timer view's format, so an
        // elapsed time of 0 shows the full interval.
        String time = timerView.timeFormat.format(FocusManager.INTERVAL - elapsedTime);
        timerView.setText(time);

        String tip = FocusModeTips.getFocusTip();
        // An empty tip hides the whole tips block. Otherwise the text is left alone for five
        // seconds after the user closed it, or when it already shows the same tip.
        if (TextUtils.isEmpty(tip)) {
            tipsLayout.setVisibility(INVISIBLE);
        } else {
            // 刚点击关闭5秒内不显示文本
            if (SystemClock.uptimeMillis() - lastTipsClickTime < 5000
                    // 提示文字没有变化，不刷新
                    || tipsText.getText().toString().equals(tip)) {
            } else {
                tipsText.setText(tip);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tipsLayout.getLayoutParams();
                // The bottom margin is updated only when it differs from the plant top, which
                // avoids an extra layout request on each tick.
                if (lp.bottomMargin != dropView.getPlantTopDiffFromBottom()) {
                    lp.bottomMargin = dropView.getPlantTopDiffFromBottom();
                    tipsLayout.setLayoutParams(lp);
                }

                // The entrance animation plays only when the block goes from hidden to visible,
                // not on each text change.
                if (tipsLayout.getVisibility() != VISIBLE) {
                    tipsLayout.setVisibility(VISIBLE);
                    showTipsWithAnim();
                }
            }
        }
    }

    private void updatePlantCount(int count) {
        // Writes the count both as plain text and into the string resource format of the bubble.
        plantCountText.setText(count + "");
        String s = LockerPlugin.getInstance().getString(R.string.bk);
        plantBubbleText.setText(String.format(s, count));
    }

    void updateWaterLevel(long elapsedTime) {
        // Works the same way as in resumeFocusMode, but posts to dropView so the level changes
        // through its own update path instead of jumping at once.
        float waterHeight = elapsedTime * 1000L / FocusManager.INTERVAL;
        dropView.postSetWaterHeight(waterHeight / 1000f);
        dropView.invalidate();
    }

    void setupWaterState(boolean immediate) {
        // When immediate is false, the fill-and-drop animation plays. Otherwise the water jumps to
        // the level for the current elapsed time and dropping starts at once.
        if (!immediate) {
            dropView.postFillWaterAndDrop();
        } else {
            long elapsedTime = getFocusTime();
            float waterHeight = elapsedTime * 1000L / FocusManager.INTERVAL;
            dropView.setWaterHeightImmediately(waterHeight / 1000f);
            dropView.postStartDropWater();
        }
        // Sets the temporary background first and then clears it to 0 when GL is usable, so only
        // devices without GL keep the static image.
        dropView.setTempbackgroundResId(R.drawable.a3);
        if (canUseGlSurface()) {
            dropView.setTempbackgroundResId(0);
        }

        // Restarts a single timer chain and refreshes the plant count right away instead of
        // waiting a second.
        mHandler.removeMessages(MSG_UPDATE_TIME);
        mHandler.sendEmptyMessage(MSG_UPDATE_TIME);
        mHandler.sendEmptyMessage(MSG_UPDATE_PLANTS);

        // Replaces any earlier FocusManager callback. Both handlers only post messages, so the
        // callback may come from any thread.
        FocusManager.getInstance().setCallback(new FocusCallback() {
            @Override
            public void onCountChanged(int oldCount, int newCount) {
                mHandler.sendEmptyMessage(MSG_REFRESH_PLANT);
            }

            @Override
            public void onReset() {
                if (focusMode) {
                    mHandler.sendEmptyMessage(MSG_UPDATE_PLANTS);
                }
            }
        });
    }

    private void enterFocusLock() {
        // Starts the FocusManager timer before switching LockerManager to the focus detail page.
        PiLockerUD.getInstance().reportSimple(264540);

        FocusManager.getInstance().startTimer();
        LockerManager.getInstance().showFocusDetail(true, true, true, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // pullMode is checked first. Both flags are set only by interception or mode changes, so a
        // touch that was not intercepted falls through to the default handling.
        if (pullMode) {
            result = handlePullTouch(event);
        } else if (focusMode) {
            result = handleDragTouch(event);
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    public void cleanUp() {
        // Stops dropping and the timer chain. Plant and tips messages already queued still run.
        dropView.postStopDropWater();
        mHandler.removeMessages(MSG_UPDATE_TIME);
    }

    public interface OnShowFocusListener {
        public void onShowFocus();
    }

    @Override
    public View getView() {
        return this;
    }

    Context mContext;

    /**
     * Reads the anchor's on-screen bounds and passes them to lockerManager. It is posted from
     * onLayout only after the anchor's params have settled.
     */
    private Runnable anchorPositionTask = new Runnable() {
        @Override
        public void run() {
            int[] coors = new int[2];
            anchorView.getLocationOnScreen(coors);
            RectF rect = new RectF();
            rect.top = coors[1];
            rect.left = coors[0];
            rect.right = coors[0] + anchorView.getWidth();
            rect.bottom = rect.top + anchorView.getHeight();

            lockerManager.setAnchorRect(rect);
        }
    };

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Looks up the lifecycle view registered under 1 in ViewManager and reads its position, so
        // that view must be registered and laid out before this layout pass.
        View clockView = ViewManager.getInstance(getContext()).getLifecycleView(1).getView();
        int clockLeft = clockView.getLeft();
        int clockTop = clockView.getTop();
        if (!isInEditMode()) {

            LayoutParams lp = (LayoutParams) anchorView.getLayoutParams();
            // Puts the anchor's right edge at the clock's left edge and makes it reach 27dp past
            // the clock's top.
            int newLeft = clockLeft - anchorView.getWidth();
            int newHeight = clockTop + DimenUtil.dip2px(mContext, 27);
            // When the params already match, the layout is final: the anchor rect is reported
            // after 100 ms, and the rope drop animation starts once.
            if (lp.height == newHeight && lp.leftMargin == newLeft) {
                postDelayed(anchorPositionTask, 100);
                // The tag marks that the drop animation has run on this RopeAnimView, so a fresh
                // instance from onPause or onResume plays it again.
                if (ropeAnimView.getTag() == null) {
                    ropeAnimView.startDropDownAnim();
                    ropeAnimView.setTag(true);
                }
            } else {
                lp.height = newHeight;
                lp.leftMargin = newLeft;
                anchorView.setVisibility(VISIBLE);
                // Posting defers the params change until after the current layout pass, and the
                // layout it triggers then reaches the matching branch above.
                post(new Runnable() {
                    @Override
                    public void run() {
                        anchorView.setLayoutParams(lp);
                    }
                });
            }
        }
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {
        // Rebuilds the rope view on every resume, so the rope is configured again after onPause
        // has detached it.
        resumed = true;
        addRopeAnim();
    }

    private void addRopeAnim() {
        if (ropeAnimView != null) {
            // A view that is still attached is removed and replaced with a new instance, so the
            // container never holds two ropes and the drop-animation tag starts empty.
            if (ropeAnimView.getParent() != null) {
                ((ViewGroup) ropeAnimView.getParent()).removeView(ropeAnimView);
                ropeAnimView = new RopeAnimView(mContext);
            }
            ropeAnimView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            Drawable ropeDrawable = LockerPlugin.getInstance().getDrawable(R.drawable.bg);
            ropeAnimView.setDrawable(ropeDrawable, ropeDrawable);
            FrameLayout.LayoutParams ropeLP = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            ropeContainer.addView(ropeAnimView, ropeLP);
            ropeAnimView.setStrokeWidth(3);
            ropeAnimView.setAnimState(RopeAnimView.STATE_A);
            ropeAnimView.setPaintColor(0xFFFFFFFF);
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        // Detaches the rope and keeps a new, unattached instance ready for the next addRopeAnim.
        if (ropeAnimView.getParent() != null) {
            ((ViewGroup) ropeAnimView.getParent()).removeView(ropeAnimView);
            ropeAnimView = new RopeAnimView(mContext);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getWidgetId() {
        return 0;
    }

    @Override
    public void setWidgetId(int id) {
    }
}
