/*
 * Stand-in for the host: the context the host hands each plugin half. It holds the host's
 * services by id and routes requests between the two halves, which live in one process here.
 */
package meri.pluginsdk;

import android.content.Context;
import android.content.res.AssetManager;

import java.util.HashMap;

import meri.service.conch.ConchService;
import tcs.AppInfoService;
import tcs.DatabaseService;
import tcs.DisplayConfig;
import tcs.EventCenter;
import tcs.LocationService;
import tcs.PreferenceService;
import tcs.ThreadPoolService;

public class PluginContext {
    public final Context hostContext;
    public final Context appContext;
    /** The context of the plugin the host has loaded. */
    public static PluginContext loaded;
    public BasePlugin background;
    public b foreground;
    private final HashMap<Integer, Object> services = new HashMap<Integer, Object>();
    private final PreferenceService preferences;

    public PluginContext(Context context) {
        hostContext = context.getApplicationContext();
        appContext = hostContext;
        DisplayConfig.screenHeight = hostContext.getResources().getDisplayMetrics().heightPixels;
        preferences = new PreferenceService(hostContext, "locker_plugin");
        services.put(4, new ThreadPoolService());
        services.put(8, new EventCenter(hostContext));
        services.put(9, new DatabaseService(hostContext));
        services.put(12, new AppInfoService(hostContext));
        services.put(17, new ConchService());
        services.put(28, new LocationService(hostContext));
        loaded = this;
    }

    public Object getService(int id) {
        return services.get(id);
    }

    public PreferenceService getPreferenceService() {
        return preferences;
    }

    public AssetManager getAssets() {
        return appContext.getAssets();
    }
}
