/*
 * Stand-in for the host's UI library: a plain view.
 */
package uilib.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class QView extends View {
    protected Context mContext;

    public QView(Context context) {
        super(context);
        mContext = context;
    }

    public QView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
}
