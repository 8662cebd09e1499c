/*
 * Shows and hides a full-screen tip overlay inflated from layout_permission_tip. showTip and
 * hideTip post messages 1 and 2 to a main-looper handler, so every window call runs on the main
 * thread in the order requested. The shown flag, touched only on that thread, keeps the view from
 * being added twice. The window type and params are decided on the first show and reused
 * afterwards.
 */
package com.tencent.qqpimsecure.plugin.locker.common.permission;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.SecurityUtil;

import meri.util.AccessHelper;

public class PermissionTipWindow {

    View tipView;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    Context mContext;
    boolean shown = false;


    public PermissionTipWindow(Context context) {
        this.mContext = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case 1:
                    // A second showTip before a hideTip is ignored.
                    if (shown) {
                        return;
                    }
                    if (tipView == null) {
                        // Inflated with no root, so the view is not attached to any parent before
                        // it is added as a window.
                        tipView = LockerPlugin.getInstance().inflate(
                                mContext, R.layout.layout_permission_tip, null);
                    }
                    // Built only once, so the window type reflects the access state at the first
                    // show, even if that state changes later.
                    if (layoutParams == null) {
                        int type;
                        boolean useToastWindow = false;
                        // TYPE_TOAST is used only when AccessHelper reports state 0 and access
                        // granted. Otherwise TYPE_SYSTEM_ALERT is used, and the device check below
                        // overrides both with TYPE_PHONE.
                        if (AccessHelper.getAccessState() == 0 && AccessHelper.isAccessGranted()) {
                            useToastWindow = true;
                        }
                        if (useToastWindow) {
                            type = WindowManager.LayoutParams.TYPE_TOAST;
                        } else {
                            type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                        }
                        boolean isG7108 = SecurityUtil.isSamsungG7108V(mContext);
                        if (isG7108) {
                            type = WindowManager.LayoutParams.TYPE_PHONE;
                        }
                        layoutParams = new WindowManager.LayoutParams();
                        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                        layoutParams.format = PixelFormat.RGBA_8888;
                        // Not focusable, so key input goes to the window underneath. Touches
                        // outside the window are reported to it.
                        layoutParams.flags |= (WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        layoutParams.type = type;
                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                        layoutParams.alpha = 1.0f;
                    }
                    // Set before addView, so even a failed add counts as shown until a hide
                    // message clears it.
                    shown = true;
                    try {
                        windowManager.addView(tipView, layoutParams);
                    } catch (Exception e) {
                    }
                    break;
                case 2:
                    // Nothing is removed unless a show has built both the view and its params.
                    if (tipView != null && layoutParams != null) {
                        if (shown) {
                            shown = false;
                            try {
                                // Removes the window synchronously rather than on a later pass.
                                windowManager.removeViewImmediate(tipView);
                            } catch (Exception e) {
                            }
                        }
                    }
                    break;
            }
        }
    };

    public void showTip() {
        mHandler.sendEmptyMessage(1);
    }

    public void hideTip() {
        mHandler.sendEmptyMessage(2);
    }

    public void setTips(String tips) {
        Message msg = mHandler.obtainMessage(0, tips);
        mHandler.sendMessage(msg);
    }
}
