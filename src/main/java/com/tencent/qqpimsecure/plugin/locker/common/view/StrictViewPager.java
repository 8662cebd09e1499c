/*
 * A ViewPager that hides vertical finger movement from its superclass's intercept check and offers
 * two ways to hold back interception. onInterceptTouchEvent shifts each move event to the y of the
 * last down, asks the superclass, then shifts the event back. Child calls to
 * requestDisallowInterceptTouchEvent are filtered by the page index given to inputCurItem and by
 * the state of the view passed to setStrictScrollView. markTempDisallowIntercept stops
 * interception until the next down.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.tencent.qqpimsecure.plugin.locker.common.SecurityUtil;

import locker.MotionEventCompat;

import uilib.pages.viewpager.ViewPager;

public class StrictViewPager extends ViewPager {

    private ScrollView strictScrollView;
    private float lastMotionY;
    private int activePointerId;
    /**
     * Page index supplied through inputCurItem; it is not read from the pager itself.
     */
    private int curItem;
    /**
     * Set by markTempDisallowIntercept and cleared by the next ACTION_DOWN.
     */
    private boolean tempDisallowIntercept = false;

    public StrictViewPager(Context context) {
        super(context);
    }

    public StrictViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStrictScrollView(ScrollView scrollView) {
        strictScrollView = scrollView;
    }

    public void inputCurItem(int curItem) {
        this.curItem = curItem;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean b) {
        // On page 0, child requests are honored only when the strict scroll view is scrollable and
        // can still scroll down. Otherwise they are dropped so the pager can still
        // take the gesture.
        if (this.curItem == 0) {
            if (isStrictScrollViewScrollable() && canStrictScrollViewScrollDown()) {
                super.requestDisallowInterceptTouchEvent(b);
            }
        } else {
            super.requestDisallowInterceptTouchEvent(b);
        }
    }

    public void markTempDisallowIntercept() {
        tempDisallowIntercept = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (tempDisallowIntercept) {
            // A down clears the flag and is handled normally; until then every other event is left
            // to the children.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                tempDisallowIntercept = false;
            } else {
                return false;
            }
        }

        float dy = 0f;
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            // lastMotionY stays at the down position for the whole gesture; moves do not update
            // it.
            lastMotionY = event.getY();
            activePointerId = MotionEventCompat.getPointerId(event, 0);
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (activePointerId != -1) {
                final int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
                if (pointerIndex >= 0) {
                    final float y = MotionEventCompat.getY(event, pointerIndex);
                    // Example: a down at y 100 and a move at y 140 give dy -40, which shifts the
                    // event to y 100, so the superclass sees no vertical travel.
                    dy = lastMotionY - y;
                    event.offsetLocation(0, dy);
                }
            }
        }
        final boolean ret = super.onInterceptTouchEvent(event);
        // Undoing the shift gives children and later handling the true coordinates; dy stays 0 for
        // down and other actions.
        event.offsetLocation(0, -dy);
        return ret;
    }

    private boolean isStrictScrollViewScrollable() {
        return SecurityUtil.isScrollable(strictScrollView);
    }

    private boolean canStrictScrollViewScrollDown() {
        return SecurityUtil.canScrollDown(strictScrollView);
    }
}
