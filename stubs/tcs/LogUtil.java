/*
 * Stand-in for the host's debug log.
 */
package tcs;

import android.util.Log;

public class LogUtil {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
