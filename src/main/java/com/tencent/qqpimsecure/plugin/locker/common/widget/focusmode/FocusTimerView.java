/*
 * A text view that shows a minutes:seconds timer and starts at "00:00". The formatter uses GMT, so
 * a duration in ms prints as elapsed time, unshifted by the local zone offset. Minutes wrap at 60.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode;

import android.content.Context;
import android.util.AttributeSet;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import uilib.components.QTextView;

public class FocusTimerView extends QTextView {
    final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

    public FocusTimerView(Context context) {
        super(context);
        initTime();
    }

    public FocusTimerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initTime();
    }

    void initTime() {
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        setText(timeFormat.format(0));
    }
}
