/*
 * Stand-in for the host's UI library: a view the host shows in its own activity, made by a plugin
 * for a desktop view id with the request's arguments.
 */
package uilib.components;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class DesktopBaseView extends FrameLayout implements View.OnClickListener {
    protected Context mContext;
    protected Activity mActivity;

    public DesktopBaseView(Bundle args, Activity activity) {
        super(activity);
        mContext = activity;
        mActivity = activity;
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    public void onClick(View view) {
    }
}
