/*
 * Stand-in for the host's plugin SDK: the base of a plugin half. The host gives it its context in
 * onCreate; requests sent from one half reach the other half through that context.
 */
package meri.pluginsdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.server.fore.StandardActivity;

public class BasePlugin {
    /** Plugin id of this plugin; its pages and requests are (id << 16) | n. */
    static final int PLUGIN_ID = 341;
    static final String HOST_ACTIVITY = "com.tencent.server.fore.StandardActivity";
    private static Context applicationContext;
    private PluginContext pluginContext;

    public void onCreate(PluginContext context) {
        pluginContext = context;
        applicationContext = context.appContext;
        if (this instanceof b) {
            context.foreground = (b) this;
        } else {
            context.background = this;
        }
    }

    public void onDestroy() throws Exception {
    }

    public PluginContext getPluginContext() {
        return pluginContext;
    }

    public Context getContext() {
        return pluginContext.hostContext;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public int handleRequest(Bundle in, Bundle out) {
        return 0;
    }

    public void handleAsyncRequest(Bundle in, Callbacks.AsyncCallback callback) {
    }

    /** Delivers a request to the other half of this plugin, synchronously. */
    public int sendRequest(Bundle in, Bundle out) {
        if (this instanceof b) {
            return pluginContext.background == null ? -1 : pluginContext.background.handleRequest(in, out);
        }
        return pluginContext.foreground == null ? -1 : pluginContext.foreground.c(in, out);
    }

    /** Requests to other plugins: none is loaded beside this one. */
    public int callPlugin(int pluginId, Bundle in, Bundle out) {
        if (pluginId != PLUGIN_ID) {
            Log.i("host", "plugin " + pluginId + " is not loaded");
            return -1;
        }
        return sendRequest(in, out);
    }

    /**
     * Opens a page of this plugin in the host activity, or, with external set, starts the wrapped
     * Android intent. Pages of other plugins do not exist here.
     */
    public void startActivity(PluginIntent intent, boolean external) {
        Activity from = StandardActivity.current;
        if (!external) {
            int page = intent.getIntExtra(PluginIntent.PAGE_ID, 0);
            if ((page >>> 16) != PLUGIN_ID) {
                Log.i("host", "no such page " + page);
                return;
            }
            intent.setComponent(new ComponentName(pluginContext.hostContext.getPackageName(), HOST_ACTIVITY));
        }
        if (from == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pluginContext.hostContext.startActivity(intent);
        } else {
            from.startActivity(intent);
        }
    }

    /** Opens a page for a result; the result comes back to the page that asked. */
    public void startPluginActivityForResult(PluginIntent intent, int requestCode, boolean external) {
        intent.setComponent(new ComponentName(pluginContext.hostContext.getPackageName(), HOST_ACTIVITY));
        StandardActivity.current.startActivityForResult(intent, requestCode);
    }
}
