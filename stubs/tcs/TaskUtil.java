/*
 * Stand-in for the host's task helper.
 */
package tcs;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class TaskUtil {
    public static ActivityManager.RunningTaskInfo getTopTask(Context context) {
        List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        return tasks == null || tasks.isEmpty() ? null : tasks.get(0);
    }
}
