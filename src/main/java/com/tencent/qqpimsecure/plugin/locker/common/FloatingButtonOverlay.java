/*
 * Shows and hides a 25dp-high, full-width button as a window at the screen's top-left through a
 * caller-supplied WindowManager. The Button and its layout params are built once on the first show
 * and reused on every later show and hide. show adds the view each time it is called, and hide
 * removes it. Failures from either window call are printed and do not propagate.
 */
package com.tencent.qqpimsecure.plugin.locker.common;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;

import tcs.DimenUtil;

public class FloatingButtonOverlay {
    Button button;
    WindowManager.LayoutParams layoutParams;

    public void show(Context context, WindowManager windowManager, int windowType) {
        if (button == null) {
            button = new Button(context);
            // A null background leaves the button with no drawn chrome inside the window.
            button.setBackgroundDrawable(null);
        }

        if (layoutParams == null) {
            // The window is TYPE_SYSTEM_ERROR and not focusable, so key input stays with the
            // window underneath. FLAG_LAYOUT_IN_SCREEN lets the top-left gravity place it in full
            // screen coordinates.
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
                    DimenUtil.dip2px(context, 25.0f),
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        }
        try {
            windowManager.addView(button, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hide(WindowManager windowManager) {
        // If show was never called there is nothing to remove.
        if (button == null || layoutParams == null) {
            return;
        }
        try {
            windowManager.removeView(button);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
