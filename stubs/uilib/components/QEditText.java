/*
 * Stand-in for the host's UI library: a text field.
 */
package uilib.components;

import android.content.Context;
import android.widget.EditText;

public class QEditText extends EditText {
    public QEditText(Context context) {
        super(context);
    }
}
