/*
 * Stand-in for the host's UI library: a button in one of the host's button styles. Each style
 * has its colour, a darker one while pressed and a grey one while disabled.
 */
package uilib.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

public class QButton extends Button {
    public QButton(Context context) {
        this(context, 3);
    }

    public QButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QButton(Context context, int type) {
        super(context);
        setButtonByType(type);
    }

    /** Style 1: light, for choices; any other: blue, for the main action. */
    public void setButtonByType(int type) {
        int colour = type == 1 ? 0xFFEEEEEE : 0xFF1E88E5;
        int pressed = type == 1 ? 0xFFCCCCCC : 0xFF1565C0;
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {-android.R.attr.state_enabled}, new ColorDrawable(0xFFBDBDBD));
        background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressed));
        background.addState(new int[0], new ColorDrawable(colour));
        setBackgroundDrawable(background);
        setTextColor(type == 1 ? 0xFF333333 : Color.WHITE);
        setGravity(Gravity.CENTER);
    }
}
