/*
 * A plain holder with public fields and no behaviour.
 */
package locker;

import android.graphics.drawable.Drawable;

/**
 * A cell of the app grid: the app's icon and its caption.
 */
public class AppItem {
    public Drawable icon;
    public String name;
}
