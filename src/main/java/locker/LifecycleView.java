/*
 * The contract for lock screen widgets: ViewManager creates each one, assigns its widget id and
 * forwards lifecycle calls to it.
 */
package locker;

import android.view.View;

/**
 * A widget of the lock screen. ViewManager creates it and passes on the lock screen's start,
 * resume, pause and stop.
 */
public interface LifecycleView {
    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    int getWidgetId();

    void setWidgetId(int id);

    View getView();
}
