/*
 * Adds no behaviour to RelativeLayout; its three constructors pass their arguments straight to the
 * matching superclass constructors, so it can be built in code or inflated from XML.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MainPageContainer extends RelativeLayout {

    public MainPageContainer(Context context) {
        super(context);
    }

    public MainPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainPageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
