/*
 * The lock screen's root layout. After each touch release it reapplies the system UI visibility
 * flags from LockerManager, and it reports statistics events each time it is attached to a window.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

import com.tencent.qqpimsecure.plugin.locker.bg.LockerManager;
import com.tencent.qqpimsecure.plugin.locker.bg.PiLockerUD;
import com.tencent.qqpimsecure.plugin.locker.common.SecurityUtil;

import tcs.StatReporter;

/**
 * Targets API 11 for setSystemUiVisibility; the other calls are guarded by checks at runtime.
 */
@TargetApi(11)
public class ContentView extends AbsoluteLayout {
    private float mAlpha = 1.0f;

    public ContentView(Context context) {
        super(context);
    }

    public ContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Main-looper handler. Message 0 reapplies LockerManager.lockUiFlags, and the SDK check guards
     * setSystemUiVisibility, which needs API 11.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            if (Build.VERSION.SDK_INT >= 11) {
                switch (msg.what) {
                case 0:
                    setSystemUiVisibility(LockerManager.lockUiFlags);
                    break;
                default:
                    break;
                }
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // On each release, lockUiFlagsAlt is applied at once and lockUiFlags 1 s later.
            // Views with zero height are skipped. Repeated taps queue one message each.
            if (!SecurityUtil.isLegacyAndroid() && getHeight() != 0) {
                setSystemUiVisibility(LockerManager.lockUiFlagsAlt);
                mHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
        // The touch is always passed on to the children, whether or not the flags were changed.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * requestLayout, onLayout and onMeasure only delegate to the superclass, so layout behaves
     * exactly like AbsoluteLayout.
     */
    public void requestLayout() {
        super.requestLayout();
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sends two counter events and one simple report every time the view is attached, so
        // re-attaching counts again.
        StatReporter.report(PiLockerUD.getInstance().getPluginContext(), 264457, 4);
        StatReporter.report(PiLockerUD.getInstance().getPluginContext(), 264561, 4);
        PiLockerUD.getInstance().reportSimple(264722);
    }
}
