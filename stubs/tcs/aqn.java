/*
 * Stand-in for the host's UI library: a plain settings row.
 */
package tcs;

import android.graphics.drawable.Drawable;

public class aqn extends aow {
    public aqn(Drawable icon, String title, String summary) {
        super(title, summary);
    }
}
