/*
 * Stand-in for the host's app service (service 12): installed apps from the PackageManager, and
 * their use from the UsageStatsManager, which the host keeps per package as JSON in its
 * "SoftwareManagerImpl" preferences.
 */
package tcs;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppInfoService {
    private final Context context;

    public AppInfoService(Context context) {
        this.context = context;
    }

    public AppInfo getAppInfo(String packageName, int flags) {
        try {
            PackageManager pm = context.getPackageManager();
            return toAppInfo(pm, pm.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Installed apps; the use of each is refreshed from the last day's usage stats. */
    public ArrayList<AppInfo> getAppList(int type, int flags) {
        PackageManager pm = context.getPackageManager();
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            apps.add(toAppInfo(pm, info));
        }
        saveUsage(apps);
        return apps;
    }

    private AppInfo toAppInfo(PackageManager pm, ApplicationInfo info) {
        return new AppInfo(info.packageName, pm.getApplicationLabel(info), pm.getApplicationIcon(info),
                (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    private void saveUsage(List<AppInfo> apps) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        Map<String, UsageStats> stats = usm.queryAndAggregateUsageStats(now - 24 * 3600 * 1000L, now);
        SharedPreferences.Editor editor = context.getSharedPreferences("SoftwareManagerImpl", Context.MODE_PRIVATE).edit();
        for (AppInfo app : apps) {
            UsageStats use = stats.get(app.getPackageName());
            if (use == null || use.getTotalTimeInForeground() <= 0) {
                continue;
            }
            try {
                JSONObject json = new JSONObject();
                json.put("appName", String.valueOf(app.getAppName()));
                json.put("useTime", use.getTotalTimeInForeground());
                json.put("usageValue", (int) (use.getTotalTimeInForeground() / 60000));
                editor.putString(app.getPackageName(), json.toString());
            } catch (Exception e) {
                // a record that cannot be written is left out
            }
        }
        editor.commit();
    }
}
