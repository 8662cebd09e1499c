/*
 * Stand-in for the host's plugin SDK: the base of the foreground half, with the hooks the host
 * calls under their own names (start, requests, todos, pages and desktop views).
 */
package meri.pluginsdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import uilib.components.DesktopBaseView;
import uilib.frame.BasePage;

public class b extends BasePlugin {
    /** Start of the foreground half. */
    public void a(PluginContext context) {
        onCreate(context);
    }

    /** Incoming request from the other half or another plugin. */
    public int c(Bundle in, Bundle out) {
        return 0;
    }

    /** Incoming todo from the host. */
    public int b(int type, Bundle in, Bundle out) {
        return 0;
    }

    /** Makes the page with this id for the host activity. */
    public BasePage a(int id, Activity activity) {
        return null;
    }

    /** Makes the desktop view with this id for the host activity. */
    public DesktopBaseView a(int id, Bundle bundle, Activity activity) {
        return null;
    }

    /** The host context, to start activities from. */
    public Context kI() {
        return getContext();
    }

    /** A request to the host: "plugin.request" 1 asks for the info of plugin "p.id". */
    public int e(Bundle in, Bundle out) {
        if (in.getInt("plugin.request") == 1 && in.getInt("p.id") == PLUGIN_ID) {
            try {
                Context context = getContext();
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                out.putParcelable("plugin.info", new IPiInfo(PLUGIN_ID, info.versionCode));
                return 0;
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }
}
