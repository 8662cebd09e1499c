/*
 * Stand-in for the host's NotificationListenerService: what the system posts and removes goes
 * to the plugin listeners whose rules match the package.
 */
package tcs;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class HostNotificationListener extends NotificationListenerService {
    static volatile HostNotificationListener connected;

    @Override
    public void onCreate() {
        super.onCreate();
        connected = this;
    }

    @Override
    public void onDestroy() {
        connected = null;
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        NotificationListenerApi.dispatch(sbn, true);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        NotificationListenerApi.dispatch(sbn, false);
    }
}
