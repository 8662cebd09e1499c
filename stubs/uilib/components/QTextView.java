/*
 * Stand-in for the host's UI library: a text view with the host's named text styles. A style
 * name is a size letter (a largest to f smallest) and a colour, as "f_gray".
 */
package uilib.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class QTextView extends TextView {
    public QTextView(Context context) {
        super(context);
    }

    public QTextView(Context context, String text) {
        super(context);
        setText(text);
    }

    public QTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextStyleByName(String name) {
        char size = name.charAt(0);
        if (size >= 'a' && size <= 'f') {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 24 - 2 * (size - 'a'));
        }
        String colour = name.substring(name.indexOf('_') + 1);
        if (colour.equals("white")) {
            setTextColor(Color.WHITE);
        } else if (colour.equals("gray")) {
            setTextColor(0xFF999999);
        } else if (colour.equals("red")) {
            setTextColor(0xFFE53935);
        } else {
            setTextColor(0xFF333333);
        }
    }
}
