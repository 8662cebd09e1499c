/*
 * Stand-in for the host's statistics channel: it records each report.
 */
package tcs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import meri.pluginsdk.PluginContext;

public class StatReporter {
    /** Each report as "id" or "id:value;value". */
    public static final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    public static void report(PluginContext context, int id, int flag) {
        reports.add(String.valueOf(id));
    }

    public static void report(PluginContext context, int id, ArrayList<String> values, int flag) {
        reports.add(id + ":" + android.text.TextUtils.join(";", values));
    }
}
