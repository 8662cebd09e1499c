/*
 * Stand-in for the host's app record.
 */
package tcs;

import android.graphics.drawable.Drawable;

public class AppInfo {
    private final String packageName;
    private final CharSequence appName;
    private final Drawable icon;
    private final boolean systemApp;

    public AppInfo(String packageName, CharSequence appName, Drawable icon, boolean systemApp) {
        this.packageName = packageName;
        this.appName = appName;
        this.icon = icon;
        this.systemApp = systemApp;
    }

    public String getPackageName() {
        return packageName;
    }

    public CharSequence getAppName() {
        return appName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isSystemApp() {
        return systemApp;
    }
}
