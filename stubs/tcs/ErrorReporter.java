/*
 * Stand-in for the host's error report channel: it logs the error.
 */
package tcs;

import android.util.Log;

public class ErrorReporter {
    public static void report(Throwable error, String message, Object extra) {
        Log.w("locker", message, error);
    }
}
