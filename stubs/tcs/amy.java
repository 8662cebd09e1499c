/*
 * Stand-in for the host's UI handler.
 */
package tcs;

import android.os.Handler;
import android.os.Looper;

public class amy extends Handler {
    public amy(Looper looper) {
        super(looper);
    }
}
