/*
 * Stand-in for the host's environment check: the host can read app usage.
 */
package tcs;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import meri.pluginsdk.BasePlugin;

public class EnvChecker {
    public static boolean isReady() {
        Context context = BasePlugin.getApplicationContext();
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
