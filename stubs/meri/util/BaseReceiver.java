/*
 * Stand-in for the host's broadcast receiver base.
 */
package meri.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BaseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        p(context, intent);
    }

    public abstract void p(Context context, Intent intent);
}
