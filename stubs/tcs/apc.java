/*
 * Stand-in for the host's UI library: a settings row with a second line.
 */
package tcs;

import android.graphics.drawable.Drawable;

public class apc extends aow {
    public apc(Drawable icon, String title, String subtitle, String extra) {
        super(title, subtitle);
    }
}
