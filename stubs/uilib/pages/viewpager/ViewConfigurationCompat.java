/*
 * Stand-in for the host's UI library: the paging touch slop, handing on to the support library.
 */
package uilib.pages.viewpager;

import android.view.ViewConfiguration;

public class ViewConfigurationCompat {
    public static int getTouchSlop(ViewConfiguration configuration) {
        return android.support.v4.view.ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    }
}
