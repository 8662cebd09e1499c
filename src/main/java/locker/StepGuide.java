/*
 * Registers one receiver for date, time and time zone changes and forwards each broadcast to
 * StepCounter's day check. onCreate registers the receiver with the application context and
 * onDestroy unregisters it. context doubles as the registered flag, so a second onDestroy does
 * nothing.
 */
package locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tencent.qqpimsecure.plugin.locker.bg.pedometer.StepCounter;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

/**
 * Keeps today's step count right when the date changes: the system's date and time broadcasts
 * make the counter check for a new day.
 */
public class StepGuide {
    private static StepGuide instance;
    /**
     * Set in onCreate and nulled in onDestroy, so it is non-null only after registration.
     */
    private Context context;

    private final BroadcastReceiver dateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StepCounter.getInstance().checkDayChange();
        }
    };

    public static synchronized StepGuide getInstance() {
        if (instance == null) {
            instance = new StepGuide();
        }
        return instance;
    }

    public void onCreate() {
        context = LockerPlugin.getInstance().getPluginContext().appContext;
        IntentFilter filter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
        // A clock or time zone change can move the current day too, so those broadcasts trigger
        // the same check.
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.registerReceiver(dateReceiver, filter);
    }

    public void onDestroy() {
        if (context != null) {
            context.unregisterReceiver(dateReceiver);
            context = null;
        }
    }
}
