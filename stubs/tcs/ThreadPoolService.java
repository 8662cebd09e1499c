/*
 * Stand-in for the host's thread service (service 4): background tasks, threads and handler
 * threads for the plugin.
 */
package tcs;

import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolService {
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public void addTask(Runnable task, String name) {
        pool.execute(task);
    }

    public Thread createThread(Runnable task, String name) {
        return new Thread(task, name);
    }

    public HandlerThread newHandlerThread(String name) {
        return new HandlerThread(name);
    }
}
