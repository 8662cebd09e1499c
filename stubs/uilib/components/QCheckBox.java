/*
 * Stand-in for the host's UI library: a check box.
 */
package uilib.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class QCheckBox extends CheckBox {
    public QCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
