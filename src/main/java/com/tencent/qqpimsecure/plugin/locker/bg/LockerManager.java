/*
 * Shows and hides a full-screen lock overlay that is added to the WindowManager. The singleton's
 * constructor posts message 0 so that initViews builds the views and window params on the main
 * looper. After that, screen, alarm and phone broadcasts call showLocker or hideLocker, which post
 * message 1 (attach) or message 2 (detach) to the main-thread handler. While the overlay is shown,
 * task events from the event center can hide it, and taskState tracks the camera launch (1→2→0)
 * and page opening (3→0). Inside the content view, addManagedView and removeManagedView swap the
 * lock, focus-mode and focus-detail views and keep each view's showing flag in step with its
 * parent.
 */
package com.tencent.qqpimsecure.plugin.locker.bg;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.SecurityUtil;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.FloatingButtonOverlay;
import com.tencent.qqpimsecure.plugin.locker.common.TopActivityMonitor;
import com.tencent.qqpimsecure.plugin.locker.common.UsageStatsHelper;
import com.tencent.qqpimsecure.plugin.locker.common.permission.WindowSessionHook;
import com.tencent.qqpimsecure.plugin.locker.common.view.ContentView;
import com.tencent.qqpimsecure.plugin.locker.common.view.LockerLockView;
import com.tencent.qqpimsecure.plugin.locker.common.view.MainGuideView;
import com.tencent.qqpimsecure.plugin.locker.common.view.ShowableView;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.DateUtil;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.FocusGuideView;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.FocusManager;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.FocusModeDetailView;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.FocusModeView;

import java.lang.reflect.Method;
import java.util.List;

import locker.DecelerateInterpolator2;
import locker.ViewManager;
import locker.LockerPrefs;

import meri.util.AccessHelper;

import tcs.EventCenter;
import tcs.ThreadPoolService;
import tcs.TaskUtil;
import tcs.SysPropUtil;
import tcs.StatReporter;

public final class LockerManager {

    /**
     * Lazily created by getInstance; only the first call constructs it.
     */
    private static LockerManager instance;

    ViewManager viewManager;

    Context mContext;

    /**
     * Launch-tracking state: 0 is idle, 1 means the camera was requested and is not yet on top, 2
     * means the camera is on top, and 3 means a page was opened and this package is not yet on
     * top. It is changed by launchCamera, openPage, taskListener and handler messages 3 and 4.
     */
    int taskState = 0;

    /**
     * Applied to the content and guide views while the locker is shown. Its value is built in the
     * static block at the end of the class.
     */
    public static int lockUiFlags;

    public static int lockUiFlagsAlt;

    /**
     * Package of the first activity that resolves the still-image camera intent. States 1 and 2
     * compare it with the top task's package. If nothing resolves, it keeps its earlier value,
     * which may still be null; a null value never matches, so only the message 3 timeout moves
     * state 1 on.
     */
    String cameraPackage = null;

    WindowManager windowManager;

    ContentView contentView;

    LockerLockView lockerView;

    FocusModeView focusModeView;

    MainGuideView mainGuideView;

    FocusGuideView focusGuideView;

    FocusModeDetailView focusModeDetailView;

    /**
     * Built once in initViews. The content view, both guide windows and the floating button
     * overlay's window type all share it.
     */
    WindowManager.LayoutParams windowParams;

    /**
     * True while the content view is added to the window manager. Message 1 sets it before calling
     * addView and clears it again if addView throws; message 2 clears it on detach.
     */
    boolean attached;

    /**
     * Set by markWallpaperDirty and consumed by the next attach message, so the wallpaper is
     * refreshed at most once for each show.
     */
    boolean wallpaperDirty = false;

    /**
     * The first non-null rect wins and later ones are ignored. The main guide appears once both
     * this rect and otherAnchorRect are set.
     */
    RectF anchorRect;

    RectF otherAnchorRect;

    KeyguardManager keyguardManager;

    /**
     * Created on first use with a time-stamped tag and then reused, so reenable and disable always
     * act on the same lock.
     */
    KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Last top activity seen. In state 0 an event is skipped when its top activity equals this
     * one.
     */
    private ComponentName topComponent = null;

    /**
     * Keeps registerTaskListener and unregisterTaskListener from acting twice in a row.
     */
    private boolean registered = false;

    /**
     * Set when a listed video activity comes to the front below API 21. While it is set, screen-on
     * does not show the locker. Message 6 clears it 1500 ms after the last sighting.
     */
    private boolean videoCallActive = false;

    /**
     * Decided in registerTaskListener on API 21+. It is true when the top package is protected and
     * recent usage stats exist. In that case TopActivityMonitor watches for video-call activities
     * instead of event 1028, and state 0 ignores task changes.
     */
    private boolean restrictedMode = false;

    /**
     * Makes canShowLocker refuse while a call is ringing or placed with a SIM present.
     */
    boolean inCall;

    /**
     * Makes canShowLocker refuse during an alarm. It is cleared by the alarm-done broadcast or by
     * resetAlarmFlag after 5 s.
     */
    boolean alarmActive;

    /**
     * Remembers that the locker was attached when an alarm went off, so that ALARM_DONE shows it
     * again.
     */
    boolean pendingAfterAlarm;

    /**
     * Applied to the content view just before it is removed in message 2.
     */
    public static int unlockUiFlags;

    /**
     * Runs posted work on a dedicated handler thread so that callers stay off the main thread.
     */
    private Handler backgroundHandler;

    /**
     * Field initializers such as mHandler and the listeners run before this body, so sending
     * message 0 here is allowed. The thread must be started before getLooper is called. initViews
     * then runs asynchronously on the main looper, not inside getInstance.
     */
    private LockerManager() {
        // Taken from the host context, not from the plugin context stored in mContext.
        this.keyguardManager = (KeyguardManager) PiLockerUD.getInstance().getPluginContext().hostContext.getSystemService(Context.KEYGUARD_SERVICE);
        HandlerThread thread = ((ThreadPoolService) PiLockerUD.getInstance().getPluginContext().getService(4)).newHandlerThread("locker-background");
        thread.start();
        this.backgroundHandler = new Handler(thread.getLooper());
        this.mContext = PiLockerUD.getInstance().getContext();
        this.mHandler.sendEmptyMessage(0);
    }

    /**
     * Looks up setSystemUiVisibility(int) by reflection and calls it only on API 11+. Any lookup
     * or invoke failure is swallowed, so the call does nothing in those cases.
     */
    @TargetApi(11)
    public static void applySystemUiFlags(View v, int flags) {
        if (Build.VERSION.SDK_INT >= 11) {
            try {
                Method m = View.class.getMethod("setSystemUiVisibility", Integer.TYPE);
                if (m != null) {
                    m.invoke(v, Integer.valueOf(flags));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Records the new top activity. On API 21+ it force-hides the locker for a protected package.
     * Below 21 it reacts only to the two named video-call activities: the locker is hidden and
     * videoCallActive is held for 1500 ms. The hide is forced, so a running focus mode is paused,
     * not stopped.
     */
    private void handleTopActivity(ActivityManager.RunningTaskInfo info) {
        if (info.topActivity != null) {
            this.topComponent = info.topActivity;
            String packageName = info.topActivity.getPackageName();
            String className = info.topActivity.getClassName();
            if (Build.VERSION.SDK_INT >= 21) {
                if (SecurityUtil.isProtectedPackage(packageName)) {
                    hideLocker(true);
                }
            } else if (("com.tencent.mm".equals(packageName) && "com.tencent.mm.plugin.voip.ui.VideoActivity".equals(className)) || ("com.tencent.mobileqq".equals(packageName) && "com.tencent.av.ui.VideoInviteFull".equals(className))) {
                // Removing the pending clear first means each new sighting restarts the 1500 ms
                // window instead of stacking timers.
                this.mHandler.removeMessages(6);
                this.videoCallActive = true;
                hideLocker(true);
                this.mHandler.sendEmptyMessageDelayed(6, 1500L);
            }
        }
    }

    /**
     * Whichever of setAnchorRect and setOtherAnchorRect completes the pair triggers showMainGuide.
     * A second non-null rect passed to either setter is dropped.
     */
    public void setAnchorRect(RectF anchorRect) {
        if (anchorRect != null && this.anchorRect == null) {
            this.anchorRect = anchorRect;
            if (this.otherAnchorRect != null) {
                showMainGuide(this.anchorRect, this.otherAnchorRect);
            }
        }
    }

    public void setOtherAnchorRect(RectF otherAnchorRect) {
        if (otherAnchorRect != null && this.otherAnchorRect == null) {
            this.otherAnchorRect = otherAnchorRect;
            if (this.anchorRect != null) {
                showMainGuide(this.anchorRect, this.otherAnchorRect);
            }
        }
    }

    /**
     * Shown at most once: only when focus mode is not running and the preference flag is unset.
     * The flag is saved even if addView throws. An existing guide view is reused without updating
     * its location. The guide is added as its own window on top of the overlay, with the same
     * params.
     */
    @TargetApi(14)
    void showMainGuide(RectF anchor, RectF otherAnchor) {
        if (!FocusManager.getInstance().isRunning() && !LockerPrefs.getInstance().hasShowMainGuide()) {
            if (this.mainGuideView == null) {
                this.mainGuideView = new MainGuideView(this.mContext);
                this.mainGuideView.setGuideLocation(anchor, otherAnchor);
                applySystemUiFlags(this.mainGuideView, lockUiFlags);
                if (Build.VERSION.SDK_INT >= 14) {
                    this.mainGuideView.setFitsSystemWindows(true);
                }
            }
            try {
                this.windowManager.addView(this.mainGuideView, this.windowParams);
            } catch (Exception e) {
            }
            LockerPrefs.getInstance().setShowMainGuide(true);
        }
    }

    /**
     * The field is cleared only when removeView succeeds, so a failed removal leaves the view
     * available for another attempt.
     */
    public void removeMainGuide() {
        if (this.mainGuideView != null) {
            try {
                this.windowManager.removeView(this.mainGuideView);
                this.mainGuideView = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does nothing while the keyguard is in restricted input mode. Callers always call
     * reenableKeyguard first, so the disable starts from a reset lock state.
     */
    @TargetApi(16)
    private void disableKeyguard() {
        if (this.keyguardManager != null) {
            try {
                if (this.keyguardLock == null) {
                    this.keyguardLock = this.keyguardManager.newKeyguardLock("locker_" + System.currentTimeMillis());
                }
                if (!this.keyguardManager.inKeyguardRestrictedInputMode()) {
                    this.keyguardLock.disableKeyguard();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses the same lazily created lock and the same restricted-input check as disableKeyguard.
     */
    public void reenableKeyguard() {
        if (this.keyguardManager != null) {
            try {
                if (this.keyguardLock == null) {
                    this.keyguardLock = this.keyguardManager.newKeyguardLock("locker_" + System.currentTimeMillis());
                }
                if (!this.keyguardManager.inKeyguardRestrictedInputMode()) {
                    this.keyguardLock.reenableKeyguard();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs from handler message 0 on the main thread. If either view inflates to null, message 0
     * is re-posted after 500 ms and the whole method runs again, creating a fresh content view.
     * Once both views exist, it picks the window type, builds the shared window params, registers
     * stateReceiver for screen, alarm and phone actions, and resets the keyguard on devices
     * without secure lock.
     */
    public void initViews() {
        this.viewManager = ViewManager.getInstance(this.mContext);
        this.viewManager.init();
        this.windowManager = (WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE);
        this.contentView = new ContentView(this.mContext);
        this.lockerView = (LockerLockView) LockerPlugin.getInstance().inflate(this.mContext, R.layout.l, null);
        // Nothing below this line is set up until inflation succeeds, including windowParams and
        // the receivers.
        if (this.lockerView == null) {
            this.mHandler.sendEmptyMessageDelayed(0, 500L);
            return;
        }
        this.lockerView.setLockerManager(this);
        this.lockerView.setParentView(this.contentView);
        this.focusModeView = (FocusModeView) LockerPlugin.getInstance().inflate(this.mContext, R.layout.h, null);
        if (this.focusModeView == null) {
            this.mHandler.sendEmptyMessageDelayed(0, 500L);
            return;
        }
        this.focusModeView.setLockerManager(this);
        this.lockerView.injectFocusModeView(this.focusModeView);
        // Puts the lock view and the focus view in pull-mode layout inside the content view before
        // the content view is ever added to the window.
        showPullModeLayout();
        // Toast windows are chosen only when the access state is 0 and access has been granted.
        if (AccessHelper.getAccessState() == 0 && AccessHelper.isAccessGranted()) {
            this.useToastWindow = true;
        }
        // TYPE_TOAST is used only in run mode 0 with toast windows allowed. Otherwise
        // TYPE_SYSTEM_ALERT is used.
        int windowType = this.useToastWindow ? WindowManager.LayoutParams.TYPE_TOAST : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // This device-specific override to TYPE_PHONE is itself overridden by the MIUI V8 check
        // below when TYPE_TOAST was selected.
        if (SecurityUtil.isSamsungG7108V(this.mContext)) {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Applies only when TYPE_TOAST was chosen and the MIUI version property reads V8. The type
        // becomes TYPE_SYSTEM_ALERT whether or not the session hook installs; any Throwable from
        // the hook is ignored.
        if (this.useToastWindow && "V8".equalsIgnoreCase(SysPropUtil.get("ro.miui.ui.version.name"))) {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            try {
                WindowSessionHook hook = new WindowSessionHook();
                hook.hookSession();
                windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } catch (Throwable th) {
            }
        }
        // A full-screen, translucent window that lays out under the system bars, shows over the
        // keyguard and asks for the keyguard to be dismissed.
        this.windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, windowType,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                PixelFormat.TRANSLUCENT);
        this.windowParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The locker window is kept in portrait.
        this.windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // The same receiver is registered under three separate filters. A failure in one
        // registration does not stop the others.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        try {
            this.mContext.registerReceiver(this.stateReceiver, filter);
        } catch (Exception e) {
        }
        IntentFilter alarmFilter = new IntentFilter();
        alarmFilter.addAction("com.android.deskclock.ALARM_ALERT");
        alarmFilter.addAction("com.android.deskclock.ALARM_DONE");
        try {
            this.mContext.registerReceiver(this.stateReceiver, alarmFilter);
        } catch (Exception e) {
        }
        IntentFilter phoneFilter = new IntentFilter();
        phoneFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        phoneFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        try {
            this.mContext.registerReceiver(this.stateReceiver, phoneFilter);
        } catch (Exception e) {
        }
        // This runs on the main thread, because initViews is called from message 0.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        applySystemUiFlags(this.contentView, lockUiFlags);
        // Only on devices without a secure lock is the system keyguard reset and then disabled, so
        // that just this overlay is seen.
        if (!SecurityUtil.isDeviceSecured(this.mContext)) {
            reenableKeyguard();
            disableKeyguard();
        }
    }

    /**
     * Uses double-checked locking on the class object, so concurrent first calls create one
     * instance.
     */
    public static LockerManager getInstance() {
        if (instance == null) {
            synchronized (LockerManager.class) {
                if (instance == null) {
                    instance = new LockerManager();
                }
            }
        }
        return instance;
    }

    /**
     * Resets the keyguard, starts task tracking and posts an attach. Removing any pending message
     * 1 first merges repeated calls into one attach. It also posts the widget start sync.
     */
    public void showLocker() {
        if (canShowLocker()) {
            reenableKeyguard();
            disableKeyguard();
            registerTaskListener();
            this.mHandler.removeMessages(1);
            this.mHandler.sendEmptyMessage(1);
            scheduleWidgetStart();
        }
    }

    /**
     * Removing the pending message first means that several requests run one sync pass.
     */
    public void scheduleWidgetStart() {
        this.mHandler.removeMessages(7);
        this.mHandler.sendEmptyMessage(7);
    }

    /**
     * Same coalescing as scheduleWidgetStart, but for the stop sync (message 8).
     */
    public void scheduleWidgetStop() {
        this.mHandler.removeMessages(8);
        this.mHandler.sendEmptyMessage(8);
    }

    /**
     * Hides the keyboard for the content view's window before the overlay is attached.
     */
    private void hideSoftInput() {
        View v = this.contentView;
        if (v != null) {
            ((InputMethodManager) this.mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Tracking stops first, so no task event can re-trigger a hide, and then detach and widget
     * stop are posted. With force set and focus mode running, focus mode is paused. In every other
     * case it is stopped. For example, an alarm calls this with true and pauses the session, while
     * videoCallListener passes false and ends it.
     */
    @TargetApi(21)
    public void hideLocker(boolean force) {
        unregisterTaskListener();
        this.mHandler.removeMessages(2);
        this.mHandler.sendEmptyMessage(2);
        scheduleWidgetStop();
        if (force && FocusManager.getInstance().isRunning()) {
            FocusManager.getInstance().pause();
        } else {
            FocusManager.getInstance().stopFocusMode();
        }
    }

    /**
     * Below API 21 it skips the top-task query, so restrictedMode keeps its old value, which is
     * false unless an earlier API 21+ pass set it. Event 1027 is always registered. Event 1028 is
     * registered only outside restricted mode, where TopActivityMonitor covers the video-call
     * activities instead.
     */
    private void registerTaskListener() {
        if (!this.registered) {
            this.registered = true;
            if (Build.VERSION.SDK_INT >= 21) {
                ActivityManager.RunningTaskInfo info = null;
                try {
                    info = TaskUtil.getTopTask(this.mContext);
                } catch (Throwable th) {
                }
                if (info != null) {
                    this.topComponent = info.topActivity;
                    if (SecurityUtil.isProtectedPackage(this.topComponent.getPackageName())) {
                        this.restrictedMode = UsageStatsHelper.hasRecentUsageStats(this.mContext);
                        if (this.restrictedMode) {
                            for (String video : SecurityUtil.videoCallActivities) {
                                TopActivityMonitor.getInstance().addWatch(video, this.videoCallListener);
                            }
                        }
                    } else {
                        this.restrictedMode = false;
                    }
                } else {
                    // With no top task available, tracking falls back to unrestricted mode with no
                    // known top activity.
                    this.topComponent = null;
                    this.restrictedMode = false;
                }
            }
            EventCenter manager = (EventCenter) PiLockerUD.getInstance().getPluginContext().getService(8);
            manager.register(1027, this.taskListener);
            if (!this.restrictedMode) {
                manager.register(1028, this.taskListener);
            }
        }
    }

    /**
     * The monitor is stopped only in restricted mode, because only that mode started watches on
     * it.
     */
    private void unregisterTaskListener() {
        if (this.registered) {
            ((EventCenter) PiLockerUD.getInstance().getPluginContext().getService(8)).unregister(this.taskListener);
            if (this.restrictedMode) {
                TopActivityMonitor.getInstance().stop();
            }
            this.registered = false;
        }
    }

    /**
     * Any watched video-call activity hides the locker without force, which ends focus mode.
     */
    private TopActivityMonitor.Listener videoCallListener = new TopActivityMonitor.Listener() {
        @Override
        public void onActivityChanged(String packageName) {
            LockerManager.this.hideLocker(false);
        }
    };

    /**
     * Used at screen-off so the overlay is already in place when the screen turns on. Unlike
     * showLocker, it does not touch the keyguard and posts message 9, which runs only the first
     * stop sync.
     */
    public void showLockerOnScreenOff() {
        if (canShowLocker()) {
            registerTaskListener();
            this.mHandler.removeMessages(1);
            this.mHandler.sendEmptyMessage(1);
            this.mHandler.sendEmptyMessage(9);
        }
    }

    /**
     * Shown with the overlay's window type before the content view is added. It is hidden again if
     * that add fails and on every detach.
     */
    FloatingButtonOverlay overlayHelper = new FloatingButtonOverlay();

    /**
     * Event 1027 carries the top task under "appinf" and drives the taskState machine. Event 1028
     * always goes to handleTopActivity. Trace for a camera launch: launchCamera sets state 1; the
     * camera appears, so message 3 is cancelled, a hide is posted in 500 ms and the state becomes
     * 2; the camera later leaves the front, so message 1 re-attaches the locker and the state
     * returns to 0.
     */
    EventCenter.Listener taskListener = new EventCenter.Listener() {
        public void onEvent(int cmd, Intent intent) {
            switch (cmd) {
                case 1027:
                    ActivityManager.RunningTaskInfo tInfo = intent.getParcelableExtra("appinf");
                    switch (LockerManager.this.taskState) {
                        case 0:
                            // A change is handled here only on API 21+, outside restricted mode,
                            // and when the top activity differs from the last one seen.
                            if (!LockerManager.this.restrictedMode && Build.VERSION.SDK_INT >= 21 && tInfo.topActivity != null && !tInfo.topActivity.equals(LockerManager.this.topComponent)) {
                                LockerManager.this.handleTopActivity(tInfo);
                                return;
                            }
                            return;
                        case 1:
                            if (tInfo.topActivity.getPackageName().equals(LockerManager.this.cameraPackage)) {
                                LockerManager.this.mHandler.removeMessages(3);
                                LockerManager.this.mHandler.sendEmptyMessageDelayed(2, 500L);
                                LockerManager.this.taskState = 2;
                                return;
                            }
                            return;
                        case 2:
                            if (!tInfo.topActivity.getPackageName().equals(LockerManager.this.cameraPackage)) {
                                LockerManager.this.mHandler.sendEmptyMessage(1);
                                LockerManager.this.taskState = 0;
                                return;
                            }
                            return;
                        case 3:
                            // Once this package reaches the front after openPage, the 100 ms
                            // fallback is cancelled and the overlay is hidden 200 ms later.
                            if (tInfo.topActivity.getPackageName().equals(PiLockerUD.getInstance().getContext().getPackageName())) {
                                LockerManager.this.mHandler.removeMessages(4);
                                LockerManager.this.mHandler.sendEmptyMessageDelayed(2, 200L);
                                LockerManager.this.taskState = 0;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 1028:
                    ActivityManager.RunningTaskInfo taskInfo = intent.getParcelableExtra("appinf");
                    LockerManager.this.handleTopActivity(taskInfo);
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Clears alarmActive even if no alarm-done broadcast arrives. It is re-armed to 5 s on each
     * alert.
     */
    Runnable resetAlarmFlag = new Runnable() {
        @Override
        public void run() {
            LockerManager.this.alarmActive = false;
        }
    };

    /**
     * Screen-on shows the locker unless a video call is active. Screen-off shows it too, so it is
     * ready at the next wake, and stops the in-view focus mode. Alarms and calls hide the locker
     * and remember whether it was attached, so the matching end event can show it again.
     */
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                LockerManager.this.screenOn = true;
                if (!LockerManager.this.videoCallActive) {
                    LockerManager.this.showLocker();
                    if (LockerManager.this.lockerView != null) {
                        LockerManager.this.lockerView.onScreenOn();
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                LockerManager.this.screenOn = false;
                LockerManager.this.showLockerOnScreenOff();
                if (LockerManager.this.focusModeView != null) {
                    LockerManager.this.focusModeView.stopFocusMode();
                }
                if (LockerManager.this.lockerView != null) {
                    LockerManager.this.lockerView.onScreenOff();
                }
            } else if ("com.android.deskclock.ALARM_ALERT".equals(action) || "com.android.alarmclock.ALARM_ALERT".equals(action)) {
                if (LockerManager.this.attached) {
                    // Only a locker that was attached is brought back after the alarm ends.
                    LockerManager.this.pendingAfterAlarm = true;
                }
                LockerManager.this.alarmActive = true;
                LockerManager.this.hideLocker(true);
                LockerManager.this.mHandler.removeCallbacks(LockerManager.this.resetAlarmFlag);
                LockerManager.this.mHandler.postDelayed(LockerManager.this.resetAlarmFlag, 5000L);
            } else if ("com.android.deskclock.ALARM_DONE".equals(action) || "android.intent.action.ALARM_CHANGED".equals(action)) {
                // Cleared before showLocker so that canShowLocker's alarm check passes.
                LockerManager.this.alarmActive = false;
                if (LockerManager.this.pendingAfterAlarm) {
                    LockerManager.this.pendingAfterAlarm = false;
                    LockerManager.this.showLocker();
                }
            } else if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
                // Both call branches act only when a SIM is present. An outgoing call hides the
                // locker only if it is attached, and still marks inCall.
                if (SecurityUtil.hasSim(PiLockerUD.getApplicationContext())) {
                    if (LockerManager.this.attached) {
                        LockerManager.this.pausedForCall = true;
                        LockerManager.this.hideLocker(true);
                    }
                    LockerManager.this.inCall = true;
                }
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action) && SecurityUtil.hasSim(PiLockerUD.getApplicationContext())) {
                String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState)) {
                    if (LockerManager.this.attached) {
                        // A ringing call always hides the locker, but it is marked for restoring
                        // only if it was attached.
                        LockerManager.this.pausedForCall = true;
                    }
                    LockerManager.this.inCall = true;
                    LockerManager.this.hideLocker(true);
                } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState)) {
                    // Cleared before showLocker so that canShowLocker's call check passes when the
                    // call goes idle.
                    LockerManager.this.inCall = false;
                    if (LockerManager.this.pausedForCall) {
                        LockerManager.this.pausedForCall = false;
                        LockerManager.this.showLocker();
                    }
                }
            }
        }
    };

    /**
     * Runs on the main looper, so every window add and remove in this class happens on the main
     * thread. Message 0 initializes, 1 attaches, 2 detaches, 3 and 4 are launch timeouts, 5 hides
     * without force, 6 ends the video-call hold, and 7, 8 and 9 sync the view manager.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        @TargetApi(14)
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    LockerManager.this.initViews();
                    return;
                case 1:
                    LockerManager.this.hideSoftInput();
                    if (Build.VERSION.SDK_INT >= 14) {
                        LockerManager.this.contentView.setFitsSystemWindows(true);
                    }
                    if (LockerManager.this.wallpaperDirty) {
                        LockerManager.this.wallpaperDirty = false;
                        LockerManager.this.lockerView.refreshWallpaper();
                    }
                    LockerManager.applySystemUiFlags(LockerManager.this.contentView, LockerManager.lockUiFlags);
                    // Already attached: the only action is to resume focus mode, and only while
                    // the screen is on.
                    if (!LockerManager.this.attached) {
                        // Set before addView and rolled back together with the overlay if addView
                        // throws, so a failed attach leaves no half-shown state.
                        LockerManager.this.attached = true;
                        FocusManager.getInstance().lock();
                        LockerManager.this.lockerView.cleanUp();
                        LockerManager.this.lockerView.setAlphaToNormal();
                        LockerManager.this.setFocusVisibility(View.VISIBLE);
                        if (LockerManager.this.focusModeView != null) {
                            LockerManager.this.focusModeView.resetDropViewBackground();
                        }
                        try {
                            LockerManager.this.overlayHelper.show(LockerManager.this.mContext, LockerManager.this.windowManager, LockerManager.this.windowParams.type);
                        } catch (Exception e) {
                        }
                        try {
                            LockerManager.this.windowManager.addView(LockerManager.this.contentView, LockerManager.this.windowParams);
                        } catch (Exception e) {
                            LockerManager.this.attached = false;
                            LockerManager.this.overlayHelper.hide(LockerManager.this.windowManager);
                            return;
                        }
                        // Picks the first view to show: a running focus session first, then a
                        // detail view requested through pendingFocusDetail, and otherwise the
                        // pull-mode layout.
                        if (FocusManager.getInstance().isRunning()) {
                            LockerManager.this.showFocusMode(true);
                        } else if (LockerManager.this.pendingFocusDetail) {
                            LockerManager.this.pendingFocusDetail = false;
                            LockerManager.this.showFocusDetail(false, false, false, false);
                        } else {
                            LockerManager.this.showPullModeLayout();
                        }
                        LockerManager.this.notifyStateChanged(true);
                        return;
                    } else if (LockerManager.this.focusModeView != null && LockerManager.this.screenOn) {
                        LockerManager.this.focusModeView.resumeFocusMode();
                        return;
                    } else {
                        return;
                    }
                case 2:
                    if (LockerManager.this.attached) {
                        LockerManager.this.removeFocusGuide();
                        LockerManager.this.removeMainGuide();
                        // One try covers the whole teardown, so an exception skips the remaining
                        // steps. The keyguard reset below still runs when the locker is enabled.
                        try {
                            LockerManager.applySystemUiFlags(LockerManager.this.contentView, LockerManager.unlockUiFlags);
                            FocusManager.getInstance().unlock();
                            LockerManager.this.attached = false;
                            LockerManager.this.overlayHelper.hide(LockerManager.this.windowManager);
                            LockerManager.this.windowManager.removeViewImmediate(LockerManager.this.contentView);
                            LockerManager.this.lockerView.cleanUp();
                            LockerManager.this.focusModeView.cleanUp();
                        } catch (Exception e) {
                        }
                        if (LockerPrefs.getInstance().isLockerEnabled()) {
                            LockerManager.this.reenableKeyguard();
                            LockerManager.this.disableKeyguard();
                            return;
                        }
                        return;
                    }
                    return;
                case 3:
                    // If the camera has not reached the front 500 ms after launchCamera, it is
                    // assumed up: the overlay hides 500 ms later and state 2 waits for the camera
                    // to leave.
                    if (LockerManager.this.taskState == 1) {
                        LockerManager.this.mHandler.sendEmptyMessageDelayed(2, 500L);
                        LockerManager.this.taskState = 2;
                        return;
                    }
                    return;
                case 4:
                    // Fallback for openPage: if this package has not reached the front, the
                    // overlay still hides after 500 ms and the state returns to 0.
                    if (LockerManager.this.taskState == 3) {
                        LockerManager.this.mHandler.sendEmptyMessageDelayed(2, 500L);
                        LockerManager.this.taskState = 0;
                        return;
                    }
                    return;
                case 5:
                    LockerManager.this.hideLocker(false);
                    return;
                case 6:
                    LockerManager.this.videoCallActive = false;
                    return;
                case 7:
                    ViewManager.getInstance(LockerManager.this.mContext).sync(2);
                    ViewManager.getInstance(LockerManager.this.mContext).sync(3);
                    return;
                case 8:
                    ViewManager.getInstance(LockerManager.this.mContext).sync(4);
                    ViewManager.getInstance(LockerManager.this.mContext).sync(5);
                    return;
                case 9:
                    ViewManager.getInstance(LockerManager.this.mContext).sync(4);
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Asks the host to open the camera, then sets state 1 and arms the 500 ms message 3 timeout.
     * Removing any pending message 3 first keeps only one timeout live.
     */
    public void launchCamera() {
        List<ResolveInfo> resolvers = PiLockerUD.getApplicationContext().getPackageManager().queryIntentActivities(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), PackageManager.MATCH_DEFAULT_ONLY);
        if (resolvers != null && resolvers.size() > 0) {
            this.cameraPackage = resolvers.get(0).activityInfo.packageName;
        }
        Bundle params = new Bundle();
        params.putInt("todo", 22347778);
        params.putString("camare_package", this.cameraPackage);
        params.putInt("req_priority", 4);
        PiLockerUD.getInstance().sendRequest(params, new Bundle());
        this.taskState = 1;
        this.mHandler.removeMessages(3);
        this.mHandler.sendEmptyMessageDelayed(3, 500L);
    }

    /**
     * Asks the host to open a page with the given source value, sets state 3 and arms the 100 ms
     * message 4 fallback.
     */
    public void openPage(int data) {
        Bundle params = new Bundle();
        params.putInt("todo", 22347781);
        params.putInt("from_page", data);
        params.putInt("req_priority", 4);
        PiLockerUD.getInstance().sendRequest(params, new Bundle());
        this.taskState = 3;
        this.mHandler.removeMessages(4);
        this.mHandler.sendEmptyMessageDelayed(4, 100L);
        StatReporter.report(PiLockerUD.getInstance().getPluginContext(), 264543, 4);
    }

    /**
     * Does nothing for a view already marked as showing, so new layout params are not applied to
     * it. The view must already be marked as not showing for the new params to take effect.
     */
    void addManagedView(ShowableView view, ViewGroup.LayoutParams layoutParams) {
        if (!view.isShowing()) {
            // A view still held by another parent, such as the detail view on the lock page,
            // leaves it first.
            if (view.getView().getParent() != null) {
                ((ViewGroup) view.getView().getParent()).removeView(view.getView());
            }
            this.contentView.addView(view.getView(), layoutParams);
            view.setIsShowing(true);
        }
    }

    /**
     * Null-safe, and a view not marked as showing is left alone.
     */
    void removeManagedView(ShowableView view) {
        if (view != null && view.isShowing()) {
            this.contentView.removeView(view.getView());
            view.setIsShowing(false);
        }
    }

    /**
     * Checks happen in order: locker enabled, then no call, then no alarm. A statistic is reported
     * at the start and at each refusal.
     */
    public boolean canShowLocker() {
        StatReporter.report(PiLockerUD.getInstance().getPluginContext(), 264556, 4);
        PiLockerUD.getInstance().reportSimple(264721);
        if (!LockerPrefs.getInstance().isLockerEnabled()) {
            StatReporter.report(PiLockerUD.getInstance().getPluginContext(), 264557, 4);
            return false;
        }
        PiLockerUD.getInstance().reportSimple(264786);
        if (this.inCall) {
            StatReporter.report(PiLockerUD.getInstance().getPluginContext(), 264559, 4);
            return false;
        } else if (!this.alarmActive) {
            return true;
        } else {
            StatReporter.report(PiLockerUD.getInstance().getPluginContext(), 264560, 4);
            return false;
        }
    }

    public void removeDetailView() {
        removeManagedView(this.focusModeDetailView);
    }

    public void setFocusVisibility(int visibility) {
        if (this.focusModeView != null) {
            this.focusModeView.setVisibility(visibility);
        }
    }

    /**
     * Inflates the focus view if needed and adds the lock view with the focus view over it. It
     * then removes the lock view and adds the detail view invisibly through showFocusDetail's
     * data-load path. Example: with a vertical offset of 40 and a mask height of 200, the focus
     * view is 280 tall at y = -40, so it extends 40 px above and below the mask.
     */
    public void showFocusMode(boolean fromCreation) {
        if (this.focusModeView == null) {
            this.focusModeView = (FocusModeView) LockerPlugin.getInstance().inflate(this.mContext, R.layout.h, null);
            this.focusModeView.setLockerManager(this);
        }
        FrameLayout.LayoutParams contentViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addManagedView(this.lockerView, contentViewParams);
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        // The drawable's intrinsic height is read once and cached in maskHeight.
        if (this.maskHeight == null) {
            this.maskHeight = LockerPlugin.getInstance().getDrawable(R.drawable.a6).getIntrinsicHeight();
        }
        params.height = DateUtil.getVerticalOffset(this.mContext) * 2 + this.maskHeight;
        params.y = -DateUtil.getVerticalOffset(this.mContext);
        this.focusModeView.showFocusMode(fromCreation);
        addManagedView(this.focusModeView, params);
        removeManagedView(this.lockerView);
        showFocusDetail(true, false, true, true);
        PiLockerUD.getInstance().reportSimple(264723);
    }

    /**
     * Shown at most once, guarded by its own preference flag, which is saved even if addView
     * throws. The guide's button removes the guide window directly.
     */
    @TargetApi(14)
    public void showFocusGuide() {
        if (!LockerPrefs.getInstance().hasShowFocusMainGuide2()) {
            this.focusGuideView = new FocusGuideView(this.mContext);
            applySystemUiFlags(this.focusGuideView, lockUiFlags);
            if (Build.VERSION.SDK_INT >= 14) {
                this.focusGuideView.setFitsSystemWindows(true);
            }
            this.focusGuideView.setBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        LockerManager.this.windowManager.removeView(LockerManager.this.focusGuideView);
                    } catch (Exception e) {
                    }
                }
            });
            try {
                this.windowManager.addView(this.focusGuideView, this.windowParams);
            } catch (Exception e) {
            }
            LockerPrefs.getInstance().setShowFocusMainGuide2(true);
        }
    }

    public void removeFocusGuide() {
        if (this.focusGuideView != null) {
            try {
                this.windowManager.removeView(this.focusGuideView);
                this.focusGuideView = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Every call resets isFromFocus to false. Data loads only when needLoad is true.
     */
    public FocusModeDetailView getFocusDetailView(boolean needLoad) {
        if (this.focusModeDetailView == null) {
            this.focusModeDetailView = (FocusModeDetailView) LockerPlugin.getInstance().inflate(this.mContext, R.layout.i, null);
            this.focusModeDetailView.setLockerManager(this);
        }
        this.focusModeDetailView.isFromFocus = false;
        if (needLoad) {
            this.focusModeDetailView.loadData();
        }
        return this.focusModeDetailView;
    }

    /**
     * With loadData, the detail view is added invisibly with fresh data and everything else is
     * left in place. Otherwise it is shown and the focus and lock views are removed: after a 100
     * ms fade plus 100 ms with needAnim, after 100 ms with handlePendingFocus, or at once. Data is
     * then reloaded.
     */
    public void showFocusDetail(boolean isFocusMode, boolean needAnim, boolean handlePendingFocus, boolean loadData) {
        if (this.focusModeDetailView == null) {
            this.focusModeDetailView = (FocusModeDetailView) LockerPlugin.getInstance().inflate(this.mContext, R.layout.i, null);
            this.focusModeDetailView.setLockerManager(this);
        }
        this.focusModeDetailView.isFromFocus = isFocusMode;
        // The content view places children by position, so the margins become the position and
        // a smaller size.
        int sideMargin = LockerPlugin.getInstance().getResources().getDimensionPixelSize(R.dimen.d);
        int topMargin = LockerPlugin.getInstance().getResources().getDimensionPixelSize(R.dimen.c);
        // Example: on a 1080×1920 screen with a side margin of 32 and a top margin of 120, the
        // view is 1016×1800 at (32, 120).
        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(DateUtil.getScreenWidth(this.mContext) - 2 * sideMargin,
                DateUtil.getScreenHeight(this.mContext) - topMargin, sideMargin, topMargin);
        if (loadData) {
            this.focusModeDetailView.setVisibility(View.INVISIBLE);
            this.focusModeDetailView.loadData();
            addManagedView(this.focusModeDetailView, layoutParams);
            return;
        }
        this.focusModeDetailView.setVisibility(View.VISIBLE);
        addManagedView(this.focusModeDetailView, layoutParams);
        if (needAnim) {
            this.focusModeDetailView.setDoingEnterAnimation(true);
            AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
            a.setDuration(100L);
            a.setInterpolator(new DecelerateInterpolator2());
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The mask is dismissed and the lock view removed only after the fade ends, so
                    // the lock view stays visible behind the fade-in.
                    LockerManager.this.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LockerManager.this.focusModeView.dismissMaskLayer();
                            LockerManager.this.removeManagedView(LockerManager.this.lockerView);
                            LockerManager.this.focusModeDetailView.setDoingEnterAnimation(false);
                        }
                    }, 100L);
                }
            });
            this.focusModeDetailView.startAnimation(a);
        } else if (handlePendingFocus) {
            this.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LockerManager.this.removeManagedView(LockerManager.this.focusModeView);
                    LockerManager.this.removeManagedView(LockerManager.this.lockerView);
                }
            }, 100L);
        } else {
            removeManagedView(this.focusModeView);
            removeManagedView(this.lockerView);
        }
        this.focusModeDetailView.loadData();
    }

    /**
     * Unlike showPullModeLayout, it uses a fixed 243 in place of maskHeight and fades the lock
     * view in over 500 ms. It then removes the detail view and posts the widget start sync.
     */
    public void showPullMode() {
        AbsoluteLayout.LayoutParams contentParams = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        addManagedView(this.lockerView, contentParams);
        AbsoluteLayout.LayoutParams focusParams = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        focusParams.height = DateUtil.getVerticalOffset(this.mContext) * 2 + 243;
        focusParams.y = -DateUtil.getVerticalOffset(this.mContext);
        this.focusModeView.showPullMode();
        addManagedView(this.focusModeView, focusParams);
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500L);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted to the next handler turn instead of running inside the
                // animation callback.
                LockerManager.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LockerManager.this.removeManagedView(LockerManager.this.focusModeDetailView);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.lockerView.startAnimation(anim);
        this.mHandler.sendEmptyMessage(7);
    }

    /**
     * Removes all three managed views. removeManagedView skips views not shown and a detail view
     * that was never created.
     */
    public void hideAllViews() {
        removeManagedView(this.focusModeView);
        removeManagedView(this.focusModeDetailView);
        removeManagedView(this.lockerView);
    }

    public Context getContext() {
        return this.mContext;
    }

    public FocusModeView getFocusModeView() {
        return this.focusModeView;
    }

    /**
     * Same layout as showPullMode with the cached mask height, but with no animation and no
     * detail-view removal. Used at init and on attach.
     */
    public void showPullModeLayout() {
        AbsoluteLayout.LayoutParams contentViewParams = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        addManagedView(this.lockerView, contentViewParams);
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        if (this.maskHeight == null) {
            this.maskHeight = LockerPlugin.getInstance().getDrawable(R.drawable.a6).getIntrinsicHeight();
        }
        params.height = DateUtil.getVerticalOffset(this.mContext) * 2 + this.maskHeight;
        params.y = -DateUtil.getVerticalOffset(this.mContext);
        this.focusModeView.showPullMode();
        addManagedView(this.focusModeView, params);
    }

    public void markWallpaperDirty() {
        this.wallpaperDirty = true;
    }

    /**
     * Sends the flag to plugin 231 under the request code. The only call shown here passes true,
     * after a successful attach.
     */
    private void notifyStateChanged(boolean apply) {
        Bundle params = new Bundle();
        params.putInt("todo", 15138817);
        params.putBoolean("BIYt1g", apply);
        PiLockerUD.getInstance().callPlugin(231, params, null);
    }

    /**
     * Schedules r on the background handler thread after delay milliseconds.
     */
    public void postBackground(Runnable r, long delay) {
        this.backgroundHandler.postDelayed(r, delay);
    }

    public Handler getBackgroundHandler() {
        return this.backgroundHandler;
    }

    public LockerLockView getLockerView() {
        return this.lockerView;
    }

    /**
     * Set when a call interrupts an attached locker and cleared when the call goes idle and the
     * locker is shown again.
     */
    boolean pausedForCall;

    /**
     * Tracked by the screen broadcasts. Message 1 uses it to resume focus mode only while the
     * screen is on.
     */
    public boolean screenOn = true;

    /**
     * Consumed by the next fresh attach, which then opens the detail view in place of the
     * pull-mode layout.
     */
    public boolean pendingFocusDetail = false;

    /**
     * Read once in initViews to choose TYPE_TOAST as the window type.
     */
    public boolean useToastWindow = false;

    /**
     * Null until the first layout needs it, then holds the mask drawable's intrinsic height.
     */
    Integer maskHeight = null;

    // System UI visibility flags applied while the locker is shown and after it is removed.
    static {
        // The lock flags hide the navigation bar and lay out behind both bars. lockUiFlags uses
        // sticky immersive mode.
        lockUiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        lockUiFlagsAlt = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // The unlock flags keep a fullscreen, stable layout as the overlay is removed.
        unlockUiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // On legacy Android the navigation bar is not hidden.
        if (SecurityUtil.isLegacyAndroid()) {
            lockUiFlags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            lockUiFlagsAlt &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }
}
