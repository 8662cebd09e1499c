/*
 * Callback interface whose implementers receive a View through onOpen or onCancel.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.notification;

import android.view.View;

public interface ActionListener {
    public void onOpen(View view);

    public void onCancel(View view);

}
