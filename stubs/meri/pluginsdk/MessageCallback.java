/*
 * Stand-in for the host's plugin SDK: a message handler that the host or a plugin calls.
 */
package meri.pluginsdk;

import android.os.Message;

public class MessageCallback {
    public boolean handleMessage(Message msg) {
        return false;
    }
}
