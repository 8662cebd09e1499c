package com.tencent.qqpimsecure.plugin.locker.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import meri.pluginsdk.PluginBase;
import meri.pluginsdk.PluginContext;
import uilib.frame.BasePage;

public class LockerPlugin extends PluginBase {

    private static LockerPlugin instance;

    private PluginContext pluginContext;

    private LockerPlugin() {

    }

    /**
     * Creates the shared instance on the first call. Every later call returns that same object.
     */
    public static LockerPlugin getInstance() {
        if (instance == null) {
            instance = new LockerPlugin();
        }
        return instance;
    }

    @Override
    public void onCreate(PluginContext context) {
        super.onCreate(context);
    }

    /**
     * Binds the helper to the plugin context; both plugin halves call this when they start.
     */
    public void attach(PluginContext context) {
        pluginContext = context;
        onCreate(context);
    }

    public PluginContext getPluginContext() {
        return pluginContext;
    }

    /**
     * The plugin's own resources.
     */
    public Resources getResources() {
        return pluginContext.appContext.getResources();
    }

    public String getString(int id) {
        return getResources().getString(id);
    }

    public int getColor(int id) {
        return getResources().getColor(id);
    }

    public Drawable getDrawable(int id) {
        return getResources().getDrawable(id);
    }

    /**
     * Inflates a plugin layout; with a root, the views are attached to it.
     */
    public View inflate(Context context, int layoutId, ViewGroup root) {
        return LayoutInflater.from(context).inflate(layoutId, root);
    }

    public static View findView(View parent, int id) {
        return parent.findViewById(id);
    }

    /**
     * Looks the id up in the content of a page.
     */
    public static View findView(BasePage page, int id) {
        return page.getContentView().findViewById(id);
    }
}
