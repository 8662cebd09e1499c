/*
 * Stand-in for the host's UI library: a settings row with a status at the right.
 */
package tcs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

public class aqb extends aow {
    private final String status;

    public aqb(Drawable icon, String title, String summary, int style, String status) {
        super(title, summary);
        this.status = status;
    }

    @Override
    protected View createRightView(Context context) {
        return text(context, status, "e_gray");
    }
}
