/*
 * Stand-in for the host's event centre (service 8). When an activity comes on top it sends
 * events 1027 and 1028 with the top activity as "appinf"; callers may send events too.
 */
package tcs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class EventCenter {
    public interface Listener {
        void onEvent(int id, Intent intent);
    }

    private final ArrayList<Object[]> listeners = new ArrayList<Object[]>();

    public EventCenter(Context context) {
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
                info.topActivity = activity.getComponentName();
                Intent intent = new Intent().putExtra("appinf", info);
                sendEvent(1027, intent);
                sendEvent(1028, intent);
            }

            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public synchronized void register(int id, Listener listener) {
        listeners.add(new Object[] {id, listener});
    }

    public synchronized void unregister(Listener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i)[1] == listener) {
                listeners.remove(i);
            }
        }
    }

    public void sendEvent(int id, Intent intent) {
        ArrayList<Object[]> copy;
        synchronized (this) {
            copy = new ArrayList<Object[]>(listeners);
        }
        for (Object[] entry : copy) {
            if ((Integer) entry[0] == id) {
                ((Listener) entry[1]).onEvent(id, intent);
            }
        }
    }
}
