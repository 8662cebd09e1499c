/*
 * Answers whether the app may draw over other apps and builds the ways to get that permission.
 * These are an intent to the system's per-app overlay screen paired with a tip string, and an
 * action script carrying the same settings action and package name. A floating tip hides itself
 * after TIP_TIME. Every helper reads the application context through the plugin singleton, so the
 * plugin must be set up first.
 */
package locker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.permission.PermissionTipWindow;

import tcs.ActionScript;

/**
 * The overlay permission the lock window needs: whether it is granted, the settings screen that
 * grants it, and a tip shown for a while over that screen.
 */
public class OverlayPermissionHelper {
    /**
     * How long the floating tip stays up, in milliseconds: 3.5 seconds.
     */
    static final long TIP_TIME = 3500;

    private static Context appContext() {
        return LockerPlugin.getInstance().getPluginContext().appContext;
    }

    public static boolean canShowOverlay() {
        return Settings.canDrawOverlays(appContext());
    }

    public static void showFloatTip(Activity activity, String tip) {
        final PermissionTipWindow window = new PermissionTipWindow(activity);
        window.setTips(tip);
        window.showTip();
        // The hide is posted to the main looper, so it runs on the UI thread whichever thread
        // called showFloatTip.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                window.hideTip();
            }
        }, TIP_TIME);
    }

    /** The overlay settings of this app, with the tip for them. */
    public static GuideAction getGuide() {
        GuideAction guide = new GuideAction();
        guide.intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.fromParts("package", appContext().getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        guide.tip = LockerPlugin.getInstance().getString(R.string.d4);
        return guide;
    }

    /** The accessibility steps that turn the overlay permission on in the system settings. */
    public static ActionScript buildGuideScript() {
        ActionScript script = new ActionScript();
        script.actions.add(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        script.actions.add(appContext().getPackageName());
        return script;
    }

    /** Steps for a maker's own settings; this system has the stock ones only. */
    public static ActionScript getRomAction() {
        return null;
    }
}
