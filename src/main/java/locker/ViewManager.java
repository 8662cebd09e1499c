/*
 * A single instance, built with the first context it is given, holds the registered widgets in
 * creation order. createView builds a widget for an id, registers it and calls its onCreate. sync
 * then forwards a lifecycle state to each widget in that order. init empties the list for a new
 * lock screen without calling any widget's onDestroy.
 */
package locker;

import android.content.Context;

import com.tencent.qqpimsecure.plugin.locker.common.widget.clock.ClockWeatherWidget;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.widget.PandentWidget;
import com.tencent.qqpimsecure.plugin.locker.common.widget.notification.NotificationWidget;

import java.util.ArrayList;

/**
 * Makes the lock screen's widgets by id (1 clock and weather, 2 notifications, 3 pendant) and
 * passes the lock screen's lifecycle to every registered widget: sync(2) start, 3 resume,
 * 4 pause, 5 stop.
 */
public class ViewManager {
    private static ViewManager instance;
    /**
     * The context from the first getInstance call; the contexts passed in later calls are ignored.
     */
    private final Context context;
    private final ArrayList<LifecycleView> views = new ArrayList<LifecycleView>();

    private ViewManager(Context context) {
        this.context = context;
    }

    public static synchronized ViewManager getInstance(Context context) {
        if (instance == null) {
            instance = new ViewManager(context);
        }
        return instance;
    }

    /** Forgets the widgets of an earlier lock screen. */
    public void init() {
        views.clear();
    }

    /** The new widget; the notification widget lists cards once the host has notification access. */
    public LifecycleView createView(int id) {
        LifecycleView view;
        if (id == 1) {
            view = new ClockWeatherWidget(context);
        } else if (id == 2) {
            view = new NotificationWidget(context);
        } else if (id == 3) {
            view = new PandentWidget(context);
        } else {
            // An unknown id creates and registers nothing.
            return null;
        }
        // The id is set and the widget registered before onCreate, so getLifecycleView can already
        // find it during its onCreate.
        view.setWidgetId(id);
        register(view);
        view.onCreate();
        return view;
    }

    public void register(LifecycleView view) {
        // The contains check stops a widget from being registered twice and then receiving every
        // lifecycle call twice.
        if (!views.contains(view)) {
            views.add(view);
        }
    }

    public LifecycleView getLifecycleView(int id) {
        for (LifecycleView view : views) {
            // The first match wins when ids repeat; e.g. after two createView(1) calls, the older
            // clock widget is returned.
            if (view.getWidgetId() == id) {
                return view;
            }
        }
        return null;
    }

    public void sync(int state) {
        // Iterating over a copy means a widget that registers another during its callback does not
        // break the loop.
        for (LifecycleView view : new ArrayList<LifecycleView>(views)) {
            switch (state) {
                case 2:
                    view.onStart();
                    break;
                case 3:
                    view.onResume();
                    break;
                case 4:
                    view.onPause();
                    break;
                case 5:
                    view.onStop();
                    break;
                default:
                    break;
            }
        }
    }
}
