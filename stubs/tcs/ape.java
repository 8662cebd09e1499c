/*
 * Stand-in for the host's UI library: a settings row with a button; its parts are the button,
 * the icon and the texts.
 */
package tcs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class ape extends aow {
    private final Object[] parts;

    public ape(apa button, Bitmap icon, String title, String summary, String extra) {
        super(title, summary);
        parts = new Object[] {button, icon, new lx(title, "d_black"), new lx(summary, "f_gray"), new lx(extra, "f_gray")};
    }

    public Object[] YJ() {
        return parts;
    }

    @Override
    protected String summaryStyle() {
        return ((lx) parts[3]).style;
    }

    @Override
    protected View createRightView(Context context) {
        View button = ((apa) parts[0]).createView(context);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                click(1);
            }
        });
        return button;
    }
}
