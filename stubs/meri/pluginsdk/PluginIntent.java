/*
 * Stand-in for the host's plugin SDK: an intent for a plugin page, or one wrapping an Android
 * intent that the host starts as it is.
 */
package meri.pluginsdk;

import android.content.Intent;

public class PluginIntent extends Intent {
    public static final String PAGE_ID = "pivid";
    public int windowMark;

    public PluginIntent(int pageId) {
        putExtra(PAGE_ID, pageId);
    }

    public PluginIntent(Intent wrapped) {
        super(wrapped);
    }

    public void gg(int mark) {
        windowMark = mark;
    }
}
