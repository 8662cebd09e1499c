/*
 * Stand-in for the host's UI library: the model of a button in a row or a title bar.
 */
package tcs;

import android.content.Context;
import android.view.View;

import uilib.components.QButton;

public class apa {
    private final String text;
    private final int style;
    private final View.OnClickListener listener;
    private boolean enabled = true;

    public apa(String text, int style) {
        this(text, style, null);
    }

    public apa(String text, int style, View.OnClickListener listener) {
        this.text = text;
        this.style = style;
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public View createView(Context context) {
        QButton button = new QButton(context, style);
        button.setText(text);
        button.setEnabled(enabled);
        button.setOnClickListener(listener);
        return button;
    }
}
