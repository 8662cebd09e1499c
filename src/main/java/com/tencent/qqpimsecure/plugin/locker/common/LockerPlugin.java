package com.tencent.qqpimsecure.plugin.locker.common;

import meri.pluginsdk.PluginBase;
import meri.pluginsdk.PluginContext;

public class LockerPlugin extends PluginBase {

    private static LockerPlugin instance;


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
}
