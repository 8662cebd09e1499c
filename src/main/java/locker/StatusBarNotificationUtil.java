/*
 * Static accessors over StatusBarNotification for the lock screen's notification code.
 * getNotification also fills in a missing content view, so callers always get a notification whose
 * contentView is set.
 */
package locker;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

public class StatusBarNotificationUtil {

    /** The notification; one without a content view gets the one the platform builds for it. */
    public static Notification getNotification(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        // A notification built without a custom layout has a null contentView; the recovered
        // builder creates the platform's standard one, which is written onto the notification
        // itself.
        if (notification.contentView == null) {
            notification.contentView = Notification.Builder.recoverBuilder(
                    LockerPlugin.getInstance().getPluginContext().appContext, notification).createContentView();
        }
        return notification;
    }

    public static int getId(StatusBarNotification sbn) {
        return sbn.getId();
    }

    public static String getPackageName(StatusBarNotification sbn) {
        return sbn.getPackageName();
    }
}
