/*
 * Gives a view a translucent colour drawable as its horizontal or vertical scroll bar thumb.
 */
package com.tencent.qqpimsecure.plugin.locker.common;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;

/**
 * Gives a scrolling view the plugin's thin translucent scroll bar.
 */
public class ScrollBarHelper {

    public static void setScrollBarThumb(View view, boolean horizontal) {
        // The thumb setters exist only from API 29; on older versions, or with a null view, the
        // default thumb stays.
        if (view == null || Build.VERSION.SDK_INT < 29) {
            return;
        }
        ColorDrawable thumb = new ColorDrawable(0x80FFFFFF);
        if (horizontal) {
            view.setHorizontalScrollbarThumbDrawable(thumb);
        } else {
            view.setVerticalScrollbarThumbDrawable(thumb);
        }
    }
}
