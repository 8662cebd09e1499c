/*
 * Stand-in for the host's UI library: the click on a settings row or its button.
 */
package uilib.components.item;

import tcs.aow;

public interface b {
    void a(aow item, int buttonId);
}
