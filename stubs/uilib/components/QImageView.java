/*
 * Stand-in for the host's UI library: an image view.
 */
package uilib.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class QImageView extends ImageView {
    protected Context mContext;

    public QImageView(Context context) {
        super(context);
        mContext = context;
    }

    public QImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
}
