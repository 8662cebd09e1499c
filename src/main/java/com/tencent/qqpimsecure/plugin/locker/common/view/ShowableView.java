/*
 * Contract for views that keep a showing flag and expose themselves as a View.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.view.View;

public interface ShowableView {
    boolean isShowing();

    void setIsShowing(boolean showing);

    View getView();
}
