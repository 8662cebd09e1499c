/*
 * Wraps a statistics report: it sends the action id with a list that holds the text, or an empty
 * list when the text is null, through the plugin context.
 */
package com.tencent.qqpimsecure.plugin.locker.common;

import java.util.ArrayList;

import tcs.StatReporter;

/**
 * Saves a user action for the statistics: its id, with an optional text such as the plugin
 * version and the action's data.
 */
public class ActionDataSaver {

    public static void saveAction(int id, String data) {
        ArrayList<String> values = new ArrayList<String>();
        if (data != null) {
            values.add(data);
        }
        StatReporter.report(LockerPlugin.getInstance().getPluginContext(), id, values, 4);
    }
}
