/*
 * Scroll view for the notification list. It sets up its scroll bar thumb through ScrollBarHelper
 * and declines any gesture whose down lands below the content layout R.id.br, leaving such touches
 * to the parent and the views beneath.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.notification;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.ScrollBarHelper;

public class NotificationScrollView extends ScrollView {
    public NotificationScrollView(Context context) {
        super(context);
        init(context);
    }

    public NotificationScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        ScrollBarHelper.setScrollBarThumb(this,false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View contentLayout = findViewById(R.id.br);
            // Returning false on the down drops the whole gesture for this view; e.g. with content
            // 300 px tall, a down at y 350 is passed over. When the content layout isn't found,
            // touches are handled as usual.
            if (contentLayout != null && ev.getY() > contentLayout.getHeight()) {
                return false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
