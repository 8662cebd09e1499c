/*
 * Stand-in for the host's UI library: a settings row marked done.
 */
package tcs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

public class aqk extends aow {
    private final boolean done;

    public aqk(Drawable icon, String title, String summary, boolean done) {
        super(title, summary);
        this.done = done;
    }

    @Override
    protected View createRightView(Context context) {
        return done ? text(context, "✓", "c_black") : null;
    }
}
