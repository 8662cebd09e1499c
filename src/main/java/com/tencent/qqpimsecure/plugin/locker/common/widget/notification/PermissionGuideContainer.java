/*
 * Permission prompt card shown at the top of the notification list, handling taps and horizontal
 * swipes itself. Its text comes from PermissionConfigs.getStatusFlags(): exactly 1, 16 or 256 each
 * select a title, description and button string, and other values leave the layout's text. A touch
 * that starts on actionContainer is followed through touchOnActionArea and resolved on ACTION_UP
 * by hit-testing the cancel and open buttons. Any other touch can become a horizontal drag, which
 * moves the drawing through dispatchDraw and on release calls onOpen, onCancel or a bounce
 * animation. onInterceptTouchEvent and onTouchEvent share dragging, lastX and activePointerId.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.notification;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.permission.PermissionConfigs;
import com.tencent.qqpimsecure.plugin.locker.common.view.StrictViewPager;

import tcs.DimenUtil;
import tcs.ErrorReporter;

public class PermissionGuideContainer extends FrameLayout
{

    private static final String TAG = PermissionGuideContainer.class.getSimpleName();

    View openButton;

    View cancelButton;

    /**
     * X of the current ACTION_DOWN; the drawn offset is measured from it.
     */
    float downX = 0;

    /**
     * Horizontal offset applied in dispatchDraw while dragging; reset to 0 on release.
     */
    float deltaX = 0;

    boolean swiped = false;

    ActionListener operateListener;

    /**
     * Set once horizontal movement passes touchSlop; while true, moves are intercepted and drawing
     * is offset.
     */
    private boolean dragging = false;

    private int lastX;

    /**
     * Pointer whose x drives the drag; -1 after up or cancel, which makes ACTION_MOVE do nothing.
     */
    private int activePointerId;

    private int touchSlop;

    /**
     * Time of ACTION_DOWN, used on release to detect a short quick tap.
     */
    long touchDownTime;

    /**
     * True when the gesture began inside actionContainer; onTouchEvent then only hit-tests the
     * buttons on ACTION_UP.
     */
    boolean touchOnActionArea;

    LinearLayout actionContainer;

    public PermissionGuideContainer(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        View v = createContentView();
        if (v != null)
            addView(v);
    }

    /**
     * Only exact flag values match, so a combined value such as 17 keeps the layout's text.
     */
    View createContentView() {
        View view = LockerPlugin.getInstance().inflate(getContext(), R.layout.q, null);
        actionContainer = (LinearLayout) LockerPlugin.findView(view, R.id.bo);
        cancelButton = LockerPlugin.findView(view, R.id.bp);
        openButton = LockerPlugin.findView(view, R.id.bq);
        String title = null;
        String desc = null;
        String button = null;
        int stateFlags = PermissionConfigs.getStatusFlags();
        if (stateFlags > 0 && stateFlags == 1) {
            title = LockerPlugin.getInstance().getString(R.string.cq);
            desc = LockerPlugin.getInstance().getString(R.string.cr);
            button = LockerPlugin.getInstance().getString(R.string.cw);
        }
        if (stateFlags > 0 && stateFlags == 16) {
            title = LockerPlugin.getInstance().getString(R.string.cs);
            desc = LockerPlugin.getInstance().getString(R.string.ct);
            button = LockerPlugin.getInstance().getString(R.string.cx);
        }
        if (stateFlags > 0 && stateFlags == 256) {
            title = LockerPlugin.getInstance().getString(R.string.cu);
            desc = LockerPlugin.getInstance().getString(R.string.cv);
            button = LockerPlugin.getInstance().getString(R.string.cx);
        }
        if (title != null) {
            TextView titleView = (TextView) LockerPlugin.findView(view,
                    R.id.bm);
            titleView.setText(title);
            TextView descView = (TextView) LockerPlugin.findView(view, R.id.bn);
            descView.setText(desc);
            ((Button) openButton).setText(button);
        }
        // The buttons are made non-clickable so their touches reach this container's onTouchEvent,
        // which hit-tests them. Errors here are reported, not thrown.
        try {
            cancelButton.setClickable(false);
            openButton.setClickable(false);
            ((Button) openButton).setShadowLayer(25, 0, 0, Color.WHITE);
        } catch (Exception e) {
            ErrorReporter.report(e, "find view err", null);
        }
        return view;
    }

    public void setOnOperateListener(ActionListener listener) {
        operateListener = listener;
    }
    /**
     * Compares raw screen coordinates with the view's window position using strict bounds.
     * Example: left 100 and width 50 accept raw x 101 to 149.
     */
    boolean isTouchInside(MotionEvent event, View view) {
        boolean result = false;

        if (view == null || event == null) {
            return result;
        }

        int width = view.getWidth();
        int height = view.getHeight();
        int[] location = new int[2];
        view.getLocationInWindow(location);
        if (event != null
                && event.getRawX() > location[0]
                && event.getRawX() < location[0] + width
                && event.getRawY() > location[1]
                && event.getRawY() < location[1] + height) {
            result = true;
        }
        return result;
    }

    /**
     * Claims the gesture only once it becomes a horizontal drag. Touches on actionContainer are
     * never claimed, so they reach onTouchEvent through the non-clickable buttons.
     */
    @TargetApi(8)
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean retValue = true;
        final int action = ev.getAction();
        // A drag already in progress claims every further move without rechecking.
        if ((action == MotionEvent.ACTION_MOVE) && (dragging)) {
            return true;
        }

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {
                final int activePointerId = this.activePointerId;
                if (activePointerId == -1) {
                    break;
                }

                final int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex == -1) {
                    break;
                }

                final int x = (int) ev.getX(pointerIndex);
                final int xDiff = Math.abs(x - lastX);
                // Example: slop 16 and lastX 100; a pointer at 117 starts dragging and stops
                // ancestors from intercepting.
                if (xDiff > touchSlop) {
                    dragging = true;
                    lastX = x;
                    ViewParent parent = getParent();
                    if (getParent() != null)
                        parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                final int x = (int) ev.getX();
                downX = lastX = x;
                activePointerId = ev.getPointerId(0);

                // Returns before the drag state is reset, so a button press never starts a swipe.
                if (isTouchInside(ev, actionContainer)) {
                    touchOnActionArea = true;
                    return false;
                }

                dragging = false;
                touchOnActionArea = false;

                // Walks up the ancestors to the nearest StrictViewPager and calls
                // markTempDisallowIntercept on it. The walk ends at the top of the tree if none is
                // found.
                ViewParent parent = getParent();
                do {
                    if (parent instanceof StrictViewPager) {
                        ((StrictViewPager) parent).markTempDisallowIntercept();
                        break;
                    }

                    if (parent != null) {
                        parent = parent.getParent();
                    }
                } while (parent != null);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragging = false;
                activePointerId = -1;
                if (touchOnActionArea) {
                    retValue = false;
                }
                break;
            // A second finger takes over tracking from its own x.
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (Build.VERSION.SDK_INT >= 8) {
                    final int index = ev.getActionIndex();
                    final int x = (int) ev.getX(index);
                    lastX = x;
                    activePointerId = ev.getPointerId(index);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                lastX = (int) ev.getX(ev.findPointerIndex(activePointerId));
                break;
            default:
                break;
        }
        // Returns false for an up or cancel that began on the action area; otherwise it returns
        // whether a drag is in progress.
        return retValue  ? dragging : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retValue = true;
        // Button presses act only on ACTION_UP and only if the finger is still over the cancel or
        // open button.
        if (touchOnActionArea) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (isTouchInside(event, cancelButton)) {
                    if (operateListener != null) {
                        operateListener.onCancel(PermissionGuideContainer.this);
                    }
                } else if (isTouchInside(event, openButton)) {
                    if (operateListener != null) {
                        operateListener.onOpen(PermissionGuideContainer.this);
                    }
                }
                retValue = super.onTouchEvent(event);
            }
            return retValue;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {
                final int activePointerId = this.activePointerId;
                if (activePointerId == -1) {
                    break;
                }

                final int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex == -1) {
                    break;
                }

                final int x = (int) event.getX(pointerIndex);
                // Positive when the finger moved left of lastX.
                int deltaX = lastX - x;
                if (!dragging && Math.abs(deltaX) > touchSlop) {
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    dragging = true;
                    if (deltaX > 0) {
                        deltaX -= touchSlop;
                    } else {
                        deltaX += touchSlop;
                    }
                }
                if (dragging) {
                    // The drawn offset follows the finger from downX directly; postInvalidate
                    // redraws through dispatchDraw.
                    this.deltaX = event.getX() - downX;
                    postInvalidate();
                }
                break;
            }

            // Starts a fresh gesture: zeroes the offset, records the time and tracks the first
            // pointer.
            case MotionEvent.ACTION_DOWN: {
                swiped = false;
                downX = event.getX();
                deltaX = 0;
                touchDownTime = System.currentTimeMillis();

                final int x = (int) event.getX();
                lastX = x;
                activePointerId = event.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (dragging) {
                    activePointerId = -1;
                    dragging = false;
                }
                swiped = true;
                // Example: width 900 gives a 300 px threshold. +350 calls onOpen and -350 calls
                // onCancel. A move under 50 px released within 200 ms plays the bounce instead.
                deltaX = event.getX() - downX;
                if (deltaX > getWidth() / 3) {
                    if (operateListener != null) {
                        operateListener.onOpen(PermissionGuideContainer.this);
                    }
                } else if (deltaX < 0 && Math.abs(deltaX) > getWidth() / 3) {
                    if (operateListener != null) {
                        operateListener.onCancel(PermissionGuideContainer.this);
                    }
                } else if (Math.abs(deltaX) < 50
                        && touchDownTime > System.currentTimeMillis() - 200) {
                    animateBack();
                }
                // The offset is cleared after the decision, so the card redraws in place unless
                // the listener removed it.
                postInvalidate();
                downX = 0;
                deltaX = 0;
                touchDownTime = 0;
                break;
            }
            // A cancelled gesture only resets state and never calls the listener.
            case MotionEvent.ACTION_CANCEL: {
                if (dragging) {
                    activePointerId = -1;
                    dragging = false;
                }
                downX = 0;
                deltaX = 0;
                touchDownTime = 0;
                postInvalidate();
                break;
            }
            default:
                break;
        }
        return retValue;
    }

    /**
     * Slides the card 50 dp right over 200 ms, then back over 200 ms, as a hint that it can be
     * swiped.
     */
    private void animateBack() {
        final int slideDistance = DimenUtil.dip2px(getContext(), 50.0F);
        TranslateAnimation ta = new TranslateAnimation(0, slideDistance, 0, 0);
        ta.setDuration(200);
        ta.setFillAfter(true);
        ta.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart (Animation animation) {
            }

            @Override
            public void onAnimationRepeat (Animation animation) {
            }

            @Override
            public void onAnimationEnd (Animation animation) {
                TranslateAnimation anim = new TranslateAnimation(slideDistance, 0, 0, 0);
                anim.setDuration(200);
                startAnimation(anim);
            }
        });
        startAnimation(ta);
    }

    /**
     * The offset is drawn only while dragging and non-zero, so resetting either one puts the card
     * back in place.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (deltaX != 0 && dragging) {
            canvas.save();
            canvas.translate(deltaX, 0);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }

}
