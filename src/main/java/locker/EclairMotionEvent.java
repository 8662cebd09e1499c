/*
 * Wraps the multi-pointer MotionEvent calls. MotionEventCompat reaches them only through
 * EclairImpl, which it picks when the SDK is Eclair or later.
 */
package locker;

import android.view.MotionEvent;

/**
 * Eclair version of {@link MotionEvent}
 */
class EclairMotionEvent {

    public static int findPointerIndex(MotionEvent event, int pointerId) {
        return event.findPointerIndex(pointerId);
    }

    public static int getPointerId(MotionEvent event, int pointerIndex) {
        return event.getPointerId(pointerIndex);
    }

    public static float getX(MotionEvent event, int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }

    public static int getPointerCount(MotionEvent event) {
        return event.getPointerCount();
    }
}
