/*
 * Inflates the guide layout into this RelativeLayout at construction and keeps its button view.
 * setBtnClickListener can attach a handler at any time after that, because every constructor runs
 * initView first.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

public class FocusGuideView extends RelativeLayout {
    View button;

    public FocusGuideView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        View view = LockerPlugin.getInstance().inflate(context, R.layout.g, this);
        button = LockerPlugin.findView(view, R.id.u);
    }

    public void setBtnClickListener(OnClickListener listener) {
        button.setOnClickListener(listener);
    }
}
