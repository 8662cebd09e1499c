/*
 * Exposes pointer queries on MotionEvent through one static API that works on any SDK level. A
 * static block picks the implementation once, by SDK version. Eclair or later forwards to the real
 * multi-pointer calls, and earlier versions pretend there is a single pointer with id 0. The
 * action helpers decode the raw action bits directly and do not use the chosen implementation.
 */
package locker;

import android.os.Build;
import android.view.MotionEvent;

public class MotionEventCompat {

    
    /**
     * Set once when the class loads and never replaced. All five pointer methods below delegate to
     * it.
     */
    static CompatImpl compatImpl;

    static {
        final int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.ECLAIR) {
            compatImpl = new EclairImpl();
        } else {
            compatImpl = new PreEclairImpl();
        }
    }

    static interface CompatImpl {
        int findPointerIndex(MotionEvent event, int pointerId);

        int getPointerId(MotionEvent event, int pointerIndex);

        float getX(MotionEvent event, int pointerIndex);

        float getY(MotionEvent event, int pointerIndex);

        int getPointerCount(MotionEvent event);
    }

    
    static class EclairImpl implements CompatImpl {

        public int findPointerIndex(MotionEvent event, int pointerId) {
            return EclairMotionEvent.findPointerIndex(event, pointerId);
        }

        public int getPointerId(MotionEvent event, int pointerIndex) {
            return EclairMotionEvent.getPointerId(event, pointerIndex);
        }

        public float getX(MotionEvent event, int pointerIndex) {
            return EclairMotionEvent.getX(event, pointerIndex);
        }

        public float getY(MotionEvent event, int pointerIndex) {
            return EclairMotionEvent.getY(event, pointerIndex);
        }

        public int getPointerCount(MotionEvent event) {
            return EclairMotionEvent.getPointerCount(event);
        }
    }

    
    /**
     * Single-pointer behaviour: pointer id 0 maps to index 0, and any other id gives -1. Any index
     * other than 0 throws IndexOutOfBoundsException, and the pointer count is always 1.
     */
    static class PreEclairImpl implements CompatImpl {

        public int findPointerIndex(MotionEvent event, int pointerId) {
            return pointerId == 0 ? 0 : -1;
        }

        public int getPointerId(MotionEvent event, int pointerIndex) {
            if (pointerIndex != 0) {
                throw new IndexOutOfBoundsException(
                        "Pre-Eclair does not support multiple pointers");
            }
            return 0;
        }

        public float getX(MotionEvent event, int pointerIndex) {
            if (pointerIndex != 0) {
                throw new IndexOutOfBoundsException(
                        "Pre-Eclair does not support multiple pointers");
            }
            return event.getX();
        }

        public float getY(MotionEvent event, int pointerIndex) {
            if (pointerIndex != 0) {
                throw new IndexOutOfBoundsException(
                        "Pre-Eclair does not support multiple pointers");
            }
            return event.getY();
        }

        public int getPointerCount(MotionEvent event) {
            return 1;
        }
    }

    /**
     * Removes the pointer-index bits, leaving the action code. Example: raw action 0x0105 gives 5,
     * a secondary pointer going down.
     */
    public static int getActionMasked(MotionEvent event) {
        return event.getAction() & MotionEvent.ACTION_MASK;
    }

    /**
     * Extracts the pointer index from the high byte. The same 0x0105 gives index 1.
     */
    public static int getActionIndex(MotionEvent event) {
        return (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }

    public static int findPointerIndex(MotionEvent event, int pointerId) {
        return compatImpl.findPointerIndex(event, pointerId);
    }

    public static int getPointerId(MotionEvent event, int pointerIndex) {
        return compatImpl.getPointerId(event, pointerIndex);
    }

    public static float getX(MotionEvent event, int pointerIndex) {
        return compatImpl.getX(event, pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return compatImpl.getY(event, pointerIndex);
    }

    public static int getPointerCount(MotionEvent event) {
        return compatImpl.getPointerCount(event);
    }
}
