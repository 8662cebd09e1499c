/*
 * Wraps one ClockView, built with weather and in compact mode, as a lifecycle widget: onResume
 * starts its minute ticking and weather refresh, onStop stops the ticking, and the other callbacks
 * do nothing.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.clock;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import locker.LifecycleView;

public class ClockWeatherWidget extends LinearLayout implements LifecycleView {

    public ClockWeatherWidget(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        clockView = new ClockView(context, true, true);
        addView(clockView);
    }

    ClockView clockView;

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {
        clockView.doOnResume();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
        clockView.doOnStop();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getWidgetId() {
        return widgetId;
    }

    /**
     * Only stored and returned for the host.
     */
    int widgetId;

    @Override
    public void setWidgetId(int id) {
        this.widgetId = id;
    }

    @Override
    public View getView() {
        return this;
    }


}
