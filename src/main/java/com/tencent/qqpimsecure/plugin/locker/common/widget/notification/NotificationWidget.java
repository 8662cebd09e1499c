/*
 * Lock-screen widget that lists the current notifications as swipeable rows, with an optional
 * permission guide card first and a clear-all button. onCreate must run before onResume: it stores
 * the NotificationMonitor singleton and adds a listener that posts MSG_RELOAD_NOTIFICATIONS.
 * onResume reads the listener access state, may register the monitor, and posts a reload. Every
 * reload, dismiss animation and bulk clear runs on the main-looper handler, which rebuilds
 * contentLayout from the monitor. Rows report taps and swipes through the ActionListener methods
 * onOpen and onCancel, which remove the row and its monitor entry. Touch overrides decide when
 * ancestors may keep intercepting gestures.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.bg.LockerManager;
import com.tencent.qqpimsecure.plugin.locker.bg.PiLockerUD;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.SecurityUtil;
import com.tencent.qqpimsecure.plugin.locker.common.permission.PermissionConfigs;
import com.tencent.qqpimsecure.plugin.locker.common.view.LockerLockView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import locker.LifecycleView;
import locker.LockerPrefs;
import locker.StatusBarNotificationUtil;

import meri.pluginsdk.MessageCallback;

import tcs.DimenUtil;
import tcs.ErrorReporter;
import tcs.NotificationListenerApi;

import uilib.components.QTextView;

public class NotificationWidget extends LinearLayout implements ActionListener, LifecycleView {

    LinearLayout contentLayout;
    QTextView clearAllButton;

    int widgetId;

    boolean resumed = false;

    NotificationMonitor notificationMonitor;

    private NotificationScrollView scrollView;

    /**
     * True only when NotificationListenerApi.getAccessState returned 0 at the last onResume; a
     * reload adds notification rows only while it is true.
     */
    private boolean listenerEnabled = false;

    private RelativeLayout clearButtonContainer;

    /**
     * One-shot pass: the next requestDisallowInterceptTouchEvent call is forwarded even when the
     * list cannot scroll, and the flag is cleared.
     */
    private boolean allowInterceptOnce;

    public NotificationWidget(Context context) {
        super(context);
        initView();
    }

    protected void initView() {
        setOrientation(VERTICAL);

        // The scroll view holds contentLayout, which receives every row; its height wraps its
        // content.
        scrollView = (NotificationScrollView) LockerPlugin.getInstance().inflate(
                getContext(),
                R.layout.r,
                null);
        contentLayout = (LinearLayout) scrollView.findViewById(R.id.br);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        addView(scrollView, scrollParams);

        // Starts GONE; each reload shows it only when contentLayout has two or more children.
        clearAllButton = new QTextView(getContext());
        clearAllButton.setTextStyleByName("c_white");
        clearAllButton.setBackgroundDrawable(LockerPlugin.getInstance().getDrawable(R.drawable.c));

        clearAllButton.setVisibility(GONE);
        clearAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissVisibleItems();
            }
        });

        clearButtonContainer = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        clearButtonContainer.addView(clearAllButton, buttonParams);

        int margin = DimenUtil.dip2px(getContext(), 10.0F);
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLp.setMargins(
                margin,
                0,
                margin,
                0);
        // Inserted at index 0, so the vertical layout first places the button above the list;
        // onLayout then swaps the two.
        addView(clearButtonContainer, 0, buttonLp);
    }

    public void markAllowInterceptOnce() {
        this.allowInterceptOnce = true;
    }

    private boolean isListScrollable() {
         return SecurityUtil.isScrollable(scrollView);
    }

    private boolean canListScrollDown() {
       return SecurityUtil.canScrollDown(scrollView);
    }

    /**
     * Requests from below, such as a row that starts a horizontal drag, are dropped unless the
     * list can still scroll down. This lets ancestors keep their own gestures over a short or
     * fully scrolled list.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        if (allowInterceptOnce) {
            allowInterceptOnce = false;
            super.requestDisallowInterceptTouchEvent(disallowIntercept);
        } else if (!isListScrollable() || !canListScrollDown())  {
            return;
        } else {
            super.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    /**
     * On ACTION_DOWN over a list that can scroll down, asks this widget's own parent not to
     * intercept the gesture. Interception itself is left to the default behaviour.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (isListScrollable() && canListScrollDown()) {
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        }
       return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed,
            int left,
            int top,
            int right,
            int bottom) {
        super.onLayout(changed,
                left,
                top,
                right,
                bottom);

        // Swap positions: the clear button goes below the scroll view.
        int btnHeight = clearButtonContainer.getHeight();
        int scrollHeight = scrollView.getHeight();
        clearButtonContainer.layout(
                clearButtonContainer.getLeft(),
                clearButtonContainer.getTop() + scrollHeight,
                clearButtonContainer.getRight(),
                clearButtonContainer.getBottom() + scrollHeight);

        scrollView.layout(
                scrollView.getLeft(),
                scrollView.getTop() - btnHeight,
                scrollView.getRight(),
                scrollView.getBottom() - btnHeight);
    }

    /**
     * Slides out only the rows currently in view and lets clearAll remove the rest. Hiding the
     * button first blocks repeated taps during the animation.
     */
    private void dismissVisibleItems() {
        clearAllButton.setVisibility(View.INVISIBLE);
        int startIndex, endIndex;
        // Uses the first row's height as the height of every row. The button is visible only with
        // two or more children, so child 0 exists here.
        int itemHeight = contentLayout.getChildAt(0).getHeight();
        if (itemHeight == 0) {
            startIndex = 0;
            endIndex = contentLayout.getChildCount() - 1;
        } else {
            // Example: scrollY 250, row height 100, view height 300 gives start 2 and end 5. End
            // is clamped to the last child index. A zero height (not laid out) selects every
            // child.
            startIndex = scrollView.getScrollY() / itemHeight;
            endIndex = (scrollView.getScrollY() + scrollView.getHeight()) / itemHeight;
            if (endIndex >= contentLayout.getChildCount()) {
                endIndex = contentLayout.getChildCount() - 1;
            }
        }
        // The first message is sent at once and every later one after the same 100 ms. Only the
        // message for endIndex carries arg2 = 1, which tells the handler to run clearAll when
        // done.
        for (int index = startIndex; index <= endIndex; index++) {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_DISMISS;
            msg.arg1 = index;
            if (index == endIndex) {
                msg.arg2 = 1;
            }
            if (index == startIndex) {
                mHandler.sendMessage(msg);
            } else {
                mHandler.sendMessageDelayed(msg, 100);
            }
        }
    }

    final int MSG_RELOAD_NOTIFICATIONS = 1;
    final int MSG_DISMISS = 2;

    /**
     * Monitor changes can arrive off the UI thread, so the callback only posts a reload to the
     * main-looper handler.
     */
    @Override
    public void onCreate() {
        notificationMonitor = NotificationMonitor.getInstance();
        notificationMonitor.addListener(new MessageCallback() {
            @Override
            public boolean handleMessage(Message message) {
                mHandler.sendEmptyMessage(MSG_RELOAD_NOTIFICATIONS);
                return true;
            }
        });
    }

    @Override
    public void onStart() {

    }

    /**
     * Re-reads access each time the widget becomes visible. It registers the monitor only when
     * access is granted and the monitor reports a negative uid, then always reloads.
     */
    @Override
    public void onResume() {
        resumed = true;
        listenerEnabled = NotificationListenerApi.getAccessState() == 0;
        if (notificationMonitor.getUid() < 0 && listenerEnabled) {
            notificationMonitor.register();
        }
        mHandler.sendEmptyMessage(MSG_RELOAD_NOTIFICATIONS);
    }

    @Override
    public void onPause() {
        resumed = false;
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getWidgetId() {
        return widgetId;
    }

    @Override
    public void setWidgetId(int id) {
        widgetId = id;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Guide card: sends a request bundle, reports the open and stores the time, which keeps the
     * guide hidden for 14 days. Notification row: removes the monitor entry and fires the
     * notification's content intent when it has one. In both cases the row is removed and the
     * locker is hidden.
     */
    @Override
    public void onOpen(View item) {
        if (item instanceof PermissionGuideContainer) {
            Bundle p = new Bundle();
            p.putInt("todo", 22347796);
            p.putInt("req_priority", 4);
            Bundle ret = new Bundle();
            PiLockerUD.getInstance().sendRequest(p, ret);

            PiLockerUD.getInstance().reportSimple(264712);
            LockerPrefs.getInstance().setPermissionGuideTime(System.currentTimeMillis());
        } else {
            NotificationContainer view = (NotificationContainer) item;
            Notification notification = StatusBarNotificationUtil.getNotification(view.notification);
            PendingIntent pendingIntent = notification.contentIntent;
            if (pendingIntent != null) {
                try {
                    // The monitor entry is removed before the intent is sent, so a reload
                    // triggered by the launch no longer lists it.
                    String key = NotificationMonitor.makeKey(
                            StatusBarNotificationUtil.getPackageName(view.notification),
                            StatusBarNotificationUtil.getId(view.notification));
                    NotificationMonitor.getInstance().removeNotification(key);

                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }
        contentLayout.removeView(item);
        LockerManager.getInstance().hideLocker(false);
    }

    /**
     * Removes the row first. For the guide it stores the postpone time, hiding it for 7 days. For
     * a notification it drops the monitor entry and asks the system to cancel it.
     */
    @Override
    public void onCancel(View item) {
        contentLayout.removeView(item);
        if (item instanceof PermissionGuideContainer) {
            PiLockerUD.getInstance().reportSimple(264713);
            LockerPrefs.getInstance().setPermissionNextTime(System.currentTimeMillis());
        } else {
            NotificationContainer view = (NotificationContainer) item;
            String key = NotificationMonitor.makeKey(
                    StatusBarNotificationUtil.getPackageName(view.notification),
                    StatusBarNotificationUtil.getId(view.notification));
            NotificationMonitor.getInstance().removeNotification(key);
            NotificationListenerApi.cancelNotification(view.notification, removalListener);
        }
    }

    /**
     * Cancellation results are ignored; all three callbacks are empty.
     */
    NotificationListenerApi.Callback removalListener = new NotificationListenerApi.Callback() {
        public void onNotifications(StatusBarNotification[] sns) {

        }

        @Override
        public void onError(int errorCode) {

        }

        @Override
        public void onStatus(int status) {

        }
    };

    /**
     * Posted, not run inline, so it runs after the current handler message or animation callback
     * returns. Each notification row is cancelled the same way as onCancel, and any other child is
     * treated as a postponed guide before every child is removed.
     */
    private void clearAll() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int childCount = contentLayout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View v = contentLayout.getChildAt(i);
                    if (v instanceof NotificationContainer) {
                        NotificationContainer view = (NotificationContainer) v;
                        String key = NotificationMonitor.makeKey(
                                StatusBarNotificationUtil.getPackageName(view.notification),
                                StatusBarNotificationUtil.getId(view.notification));
                        NotificationMonitor.getInstance().removeNotification(key);
                        NotificationListenerApi.cancelNotification(view.notification, removalListener);
                    } else {
                        PiLockerUD.getInstance().reportSimple(264713);
                        LockerPrefs.getInstance().setPermissionNextTime(System.currentTimeMillis());
                    }
                }
                contentLayout.removeAllViews();
            }
        });
    }

    /**
     * Bound to the main looper so every change to contentLayout happens on the UI thread,
     * whichever thread sends the message.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RELOAD_NOTIFICATIONS:
                    // Each reload rebuilds the list from scratch, so rows in the middle of an
                    // animation are discarded.
                    contentLayout.removeAllViews();
                    // The guide shows when a permission flag is set, it was last opened more than
                    // 14 days ago, and it was last postponed more than 7 days ago.
                    if (PermissionConfigs.getStatusFlags() > 0
                            && System.currentTimeMillis()
                            - LockerPrefs.getInstance().getPermissionGuideTime() > 2 * DateUtils.WEEK_IN_MILLIS
                            && System.currentTimeMillis()
                            - LockerPrefs.getInstance().getPermissionNextTime() > DateUtils.WEEK_IN_MILLIS) {
                        PiLockerUD.getInstance().reportSimple(264711);
                        PermissionGuideContainer view = new PermissionGuideContainer(getContext());
                        view.setOnOperateListener(NotificationWidget.this);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        int margin = DimenUtil.dip2px(getContext(), 10.0F);
                        lp.setMargins(
                                margin,
                                0,
                                margin,
                                6);
                        contentLayout.addView(view, lp);
                    }
                    if (listenerEnabled) {
                        ArrayList<StatusBarNotification> notifications = notificationMonitor
                                .getNotifications();
                        // Sorts the list it was given in place, newest first, by comparing right
                        // against left. Example: post times 100 and 200 order as 200, 100.
                        Collections.sort(notifications, new Comparator<StatusBarNotification>() {

                            @TargetApi(18)
                            @Override
                            public int compare(StatusBarNotification left, StatusBarNotification right) {
                                return Long.valueOf(right.getPostTime()).compareTo(left.getPostTime());
                            }
                        });
                        for (StatusBarNotification item : notifications) {
                            NotificationContainer view = new NotificationContainer(getContext());
                            view.setNotification(item);
                            view.setOnOperateListener(NotificationWidget.this);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            int margin = DimenUtil.dip2px(getContext(), 10.0F);
                            lp.setMargins(
                                    margin,
                                    0,
                                    margin,
                                    6);
                            contentLayout.addView(view, lp);
                        }
                    }
                    // Counts the guide card as a row, so a guide plus one notification already
                    // shows the button.
                    clearAllButton.setVisibility(contentLayout.getChildCount() > 1 ? VISIBLE : GONE);
                    // Blurs the main page only while any row is shown. Failures are reported with
                    // whether PiLockerUD exists instead of being thrown.
                    try {
                        int count = contentLayout.getChildCount();
                        LockerLockView lockerView = LockerManager.getInstance().getLockerView();
                        if (lockerView != null) {
                            lockerView.setMainPageBlurEnable(count > 0);
                        }
                    } catch (Exception e) {
                        ErrorReporter.report(e, "PiLockerUD=" + (PiLockerUD.getInstance() == null ? "null" : "not null"), null);
                    }
                    break;
                // The target row can be missing if a reload ran after dismissVisibleItems queued
                // this message. The last message still calls clearAll so the list ends empty.
                case MSG_DISMISS:
                    final int index = msg.arg1;
                    final View item = contentLayout.getChildAt(index);
                    if (item == null) {
                        if (msg.arg2 == 1) {
                            clearAll();
                        }
                    } else {
                        // Slides the row left by its full width over 300 ms. Fill-after keeps it
                        // off-screen until clearAll removes it.
                        TranslateAnimation ta = new TranslateAnimation(0, -item.getWidth(), 0, 0);
                        ta.setFillAfter(true);
                        ta.setDuration(300);
                        // Only the last message waits for its animation to end before clearing;
                        // earlier rows just animate.
                        if (msg.arg2 == 1) {
                            ta.setAnimationListener(new TranslateAnimation.AnimationListener() {
                                @Override
                                public void onAnimationStart (Animation animation){
                                }

                                @Override
                                public void onAnimationRepeat (Animation animation){
                                }

                                @Override
                                public void onAnimationEnd (Animation animation){
                                    clearAll();
                                }
                            });
                        }
                        item.startAnimation(ta);
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
