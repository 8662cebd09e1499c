/*
 * Stand-in for the host's conch push service (service 17): plugins register command ids; a
 * pushed command goes to the listener of its id, and the plugin reports the result.
 */
package meri.service.conch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConchService {
    public interface PushListener {
        void onPush(ConchPushInfo info);
    }

    public static class Conch {
        public int cmdId;
        public byte[] params;
    }

    public static class ConchPushInfo {
        public Conch command;
    }

    private final HashMap<Integer, PushListener> listeners = new HashMap<Integer, PushListener>();
    /** Results reported, each as {cmdId, result, phase}. */
    public final List<int[]> results = new ArrayList<int[]>();

    public synchronized void register(List<Integer> cmdIds, PushListener listener) {
        for (Integer id : cmdIds) {
            listeners.put(id, listener);
        }
    }

    public synchronized void unregister(List<Integer> cmdIds) {
        for (Integer id : cmdIds) {
            listeners.remove(id);
        }
    }

    public void reportResult(ConchPushInfo info, int result, int phase) {
        results.add(new int[] {info.command.cmdId, result, phase});
    }

    /** Delivers a pushed command; false when no plugin listens for its id. */
    public boolean push(ConchPushInfo info) {
        PushListener listener;
        synchronized (this) {
            listener = listeners.get(info.command.cmdId);
        }
        if (listener == null) {
            return false;
        }
        listener.onPush(info);
        return true;
    }
}
