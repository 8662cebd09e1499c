/*
 * Stand-in for the host's notification listener API: whether the host has notification access,
 * plugin registrations by package rules, cancelling and the access settings. The host's
 * NotificationListenerService (HostNotificationListener) feeds the registered listeners.
 */
package tcs;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

import meri.pluginsdk.BasePlugin;

public class NotificationListenerApi {
    public static class AppRule {
        public String packageName;
        public int uid;
        public int flags;
    }

    /** A plugin's listener: registration id, then posted and removed notifications. */
    public abstract static class a {
        public abstract void kh(int registration);

        public abstract void a(StatusBarNotification sbn);

        public abstract void b(StatusBarNotification sbn);
    }

    public interface Callback {
        void onNotifications(StatusBarNotification[] notifications);

        void onError(int errorCode);

        void onStatus(int status);
    }

    static final List<Object[]> registrations = new ArrayList<Object[]>();

    /** 0 when the host's listener has notification access. */
    public static int getAccessState() {
        Context context = BasePlugin.getApplicationContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm.isNotificationListenerAccessGranted(new ComponentName(context, HostNotificationListener.class)) ? 0 : -1;
    }

    /** Registers a listener for the notifications of the packages in the rules. */
    public static void a(ArrayList<AppRule> rules, a listener, boolean wanted) {
        int id;
        synchronized (registrations) {
            registrations.add(new Object[] {rules, listener});
            id = registrations.size();
        }
        listener.kh(id);
    }

    public static void cancelNotification(StatusBarNotification sbn, Callback callback) {
        HostNotificationListener service = HostNotificationListener.connected;
        if (service == null) {
            callback.onError(-1);
            return;
        }
        service.cancelNotification(sbn.getKey());
        callback.onStatus(0);
    }

    /** Opens the system's notification access settings. */
    public static void wS() {
        Context context = BasePlugin.getApplicationContext();
        context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static void dispatch(StatusBarNotification sbn, boolean posted) {
        ArrayList<Object[]> copy;
        synchronized (registrations) {
            copy = new ArrayList<Object[]>(registrations);
        }
        for (Object[] registration : copy) {
            for (AppRule rule : (List<AppRule>) registration[0]) {
                if (rule.packageName.equals(sbn.getPackageName()) && (rule.uid < 0 || rule.uid == sbn.getUid())) {
                    if (posted) {
                        ((a) registration[1]).a(sbn);
                    } else {
                        ((a) registration[1]).b(sbn);
                    }
                    break;
                }
            }
        }
    }
}
