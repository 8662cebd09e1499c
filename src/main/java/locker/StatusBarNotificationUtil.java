package locker;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

public class StatusBarNotificationUtil {

    public static Notification getNotification(StatusBarNotification sbn) {
        return sbn.getNotification();
    }

    public static int getId(StatusBarNotification sbn) {
        return sbn.getId();
    }

    public static String getPackageName(StatusBarNotification sbn) {
        return sbn.getPackageName();
    }
}
