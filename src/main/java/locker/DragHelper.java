/*
 * The owning view group passes touches to shouldInterceptTouchEvent and processTouchEvent, and
 * both go through handleTouch. handleTouch captures a child once the finger moves past the slop on
 * an axis that has a drag range. It then moves the child by each event's delta through the
 * callback's clamps. On release the callback gets the fling velocity and may call settle;
 * continueSettling must then be called every frame until it returns false. A down on the settling
 * child catches it mid-animation.
 */
package locker;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * Drags a child of a view group with the finger, along the axes the callback gives a range to,
 * and settles it back after release.
 */
public class DragHelper {

    /**
     * With the defaults nothing drags: zero ranges never pass the slop test, and the default
     * clamps return 0, so a subclass should return the current left or top for any axis it does
     * not move.
     */
    public static abstract class Callback {
        public abstract boolean tryCaptureView(View child, int pointerId);

        public int clampViewPositionVertical(View child, int top, int dy) {
            return 0;
        }

        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return 0;
        }

        public int getViewVerticalDragRange(View child) {
            return 0;
        }

        public int getViewHorizontalDragRange(View child) {
            return 0;
        }

        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
        }

        public void onViewReleased(View releasedChild, float xvel, float yvel) {
        }
    }

    private final ViewGroup parent;
    private final Callback callback;
    private final int touchSlop;
    private final int maxVelocity;
    private final Scroller scroller;
    /**
     * One tracker serves every gesture and is cleared on each down.
     */
    private final VelocityTracker velocityTracker = VelocityTracker.obtain();
    private View capturedView;
    private View settlingView;
    /**
     * -1 means no pointer is tracked.
     */
    private int activePointerId = -1;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    private DragHelper(ViewGroup parent, float sensitivity, Callback callback) {
        this.parent = parent;
        this.callback = callback;
        ViewConfiguration vc = ViewConfiguration.get(parent.getContext());
        // Example: a system slop of 16 px with sensitivity 0.5 gives 32 px.
        touchSlop = (int) (vc.getScaledTouchSlop() * (1 / sensitivity));
        maxVelocity = vc.getScaledMaximumFlingVelocity();
        scroller = new Scroller(parent.getContext(), new DecelerateInterpolator());
    }

    /** A lower sensitivity needs a longer move before a drag starts. */
    public static DragHelper create(ViewGroup parent, float sensitivity, Callback callback) {
        return new DragHelper(parent, sensitivity, callback);
    }

    /** The tracker of the current gesture; its velocity is computed on release, in px/s. */
    public VelocityTracker getVelocityTracker() {
        return velocityTracker;
    }

    /**
     * True once a child is captured, which tells the parent to take the rest of the gesture.
     */
    public boolean shouldInterceptTouchEvent(MotionEvent ev) {
        handleTouch(ev, false);
        return capturedView != null;
    }

    public void processTouchEvent(MotionEvent ev) {
        handleTouch(ev, true);
    }

    private void handleTouch(MotionEvent ev, boolean captureOnDown) {
        int action = MotionEventCompat.getActionMasked(ev);
        // A new gesture drops the old tracker samples and the old capture before this event is
        // added, so the velocity covers only this gesture.
        if (action == MotionEvent.ACTION_DOWN) {
            velocityTracker.clear();
            capturedView = null;
        }
        velocityTracker.addMovement(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                View child = findTopChildUnder((int) downX, (int) downY);
                // When intercepting, a down captures only the child still settling and stops its
                // animation where it is; processTouchEvent captures any child the callback
                // accepts.
                if (child != null && (child == settlingView || captureOnDown) && callback.tryCaptureView(child, activePointerId)) {
                    scroller.abortAnimation();
                    settlingView = null;
                    capturedView = child;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = MotionEventCompat.findPointerIndex(ev, activePointerId);
                // The tracked pointer is not in this event, so the move is ignored.
                if (index < 0) {
                    break;
                }
                float x = MotionEventCompat.getX(ev, index);
                float y = MotionEventCompat.getY(ev, index);
                if (capturedView == null) {
                    // The child under the down point is tested, not the one under the finger now,
                    // and the distance is measured from the down point.
                    View child = findTopChildUnder((int) downX, (int) downY);
                    if (child != null && pastSlop(child, x - downX, y - downY) && callback.tryCaptureView(child, activePointerId)) {
                        capturedView = child;
                        // Resetting the last point to the current one keeps the slop distance from
                        // being applied as a jump.
                        lastX = x;
                        lastY = y;
                    }
                } else {
                    // Deltas are cut to whole pixels on each event.
                    dragBy(capturedView, (int) (x - lastX), (int) (y - lastY));
                    lastX = x;
                    lastY = y;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                release(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                release(false);
                break;
            default:
                break;
        }
    }

    private boolean pastSlop(View child, float dx, float dy) {
        // Example: a vertical range of 200 and dy 20 against a slop of 16 passes; a zero range
        // blocks that axis whatever the distance.
        boolean vertical = callback.getViewVerticalDragRange(child) > 0 && Math.abs(dy) > touchSlop;
        boolean horizontal = callback.getViewHorizontalDragRange(child) > 0 && Math.abs(dx) > touchSlop;
        return vertical || horizontal;
    }

    private void dragBy(View child, int dx, int dy) {
        // Each clamp receives the proposed position and the delta and returns where the child may
        // go.
        int left = callback.clampViewPositionHorizontal(child, child.getLeft() + dx, dx);
        int top = callback.clampViewPositionVertical(child, child.getTop() + dy, dy);
        moveTo(child, left, top);
    }

    private void moveTo(View child, int left, int top) {
        int dx = left - child.getLeft();
        int dy = top - child.getTop();
        // Only axes that changed are offset, and the callback runs only on a real move, so a clamp
        // that holds the child still reports nothing.
        if (dx != 0) {
            child.offsetLeftAndRight(dx);
        }
        if (dy != 0) {
            child.offsetTopAndBottom(dy);
        }
        if (dx != 0 || dy != 0) {
            callback.onViewPositionChanged(child, left, top, dx, dy);
        }
    }

    private void release(boolean withVelocity) {
        View released = capturedView;
        // Capture is cleared and settlingView set before the callback, so onViewReleased can call
        // settle.
        capturedView = null;
        activePointerId = -1;
        if (released == null) {
            return;
        }
        settlingView = released;
        float xvel = 0;
        float yvel = 0;
        if (withVelocity) {
            // Velocity is in px per second, capped at the system fling maximum in either
            // direction.
            velocityTracker.computeCurrentVelocity(1000, maxVelocity);
            xvel = velocityTracker.getXVelocity();
            yvel = velocityTracker.getYVelocity();
        } else {
            // A cancel reports zero velocity on both axes.
            velocityTracker.clear();
        }
        callback.onViewReleased(released, xvel, yvel);
    }

    /** Moves the child just released to the given position over a short animation. */
    public boolean settle(int finalLeft, int finalTop) {
        // Returns false when there is no released child to move.
        if (settlingView == null) {
            return false;
        }
        int left = settlingView.getLeft();
        int top = settlingView.getTop();
        // The animation runs 256 ms from the current position, eased by the DecelerateInterpolator
        // given to the Scroller.
        scroller.startScroll(left, top, finalLeft - left, finalTop - top, 256);
        return true;
    }

    /** Advances the settling child; true while it is still moving. */
    public boolean continueSettling(boolean deferCallbacks) {
        if (settlingView == null || scroller.isFinished()) {
            return false;
        }
        boolean more = scroller.computeScrollOffset();
        // Each call moves the child to the scroller's current point and reports the move through
        // onViewPositionChanged.
        moveTo(settlingView, scroller.getCurrX(), scroller.getCurrY());
        if (!more) {
            settlingView = null;
        }
        return more;
    }

    private View findTopChildUnder(int x, int y) {
        // Children are searched from the last, which draws on top, so the topmost visible child
        // under the point wins; the right and bottom edges of the layout box are excluded.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }
}
