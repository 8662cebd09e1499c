/*
 * Keeps the width that ImageView measured and sets the height so the view matches its drawable's
 * aspect ratio.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RatioImageView extends ImageView {
    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getDrawable() != null) {
            Drawable d = getDrawable();
            // Height is intrinsic height / intrinsic width x measured width. For example, a
            // 200x100 drawable at measured width 300 gives 150. Without a drawable, the superclass
            // size stands.
            int height = (int) (d.getIntrinsicHeight() * 1.0F / d.getIntrinsicWidth() * getMeasuredWidth());
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }
}
