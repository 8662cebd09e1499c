/*
 * Stand-in for the host's dimension helper.
 */
package tcs;

import android.content.Context;

public class DimenUtil {
    public static int dip2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
