/*
 * Stand-in for the host's UI library: a settings row with a switch. A click turns the switch
 * unless the page keeps that to itself.
 */
package tcs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Switch;

public class aql extends aow {
    private boolean checked;
    private boolean autoToggle = true;

    public aql(Drawable icon, String title, String summary, boolean checked) {
        super(title, summary);
        this.checked = checked;
    }

    public void setAutoToggleOnClick(boolean autoToggle) {
        this.autoToggle = autoToggle;
    }

    public boolean YF() {
        return checked;
    }

    public void eT(boolean checked) {
        this.checked = checked;
    }

    @Override
    void click(int buttonId) {
        if (autoToggle) {
            checked = !checked;
        }
        super.click(buttonId);
    }

    @Override
    protected View createRightView(Context context) {
        Switch toggle = new Switch(context);
        toggle.setChecked(checked);
        toggle.setClickable(false);
        toggle.setFocusable(false);
        return toggle;
    }
}
