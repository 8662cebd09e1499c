/*
 * Stand-in for the host's UI library: a confirm dialog with a message and two buttons; texts are
 * string ids.
 */
package uilib.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class c extends Dialog {
    private final TextView message;
    private final Button positive;
    private final Button negative;

    public c(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size) / 3;
        root.setPadding(pad, pad, pad, pad);
        message = new TextView(context);
        root.addView(message);
        LinearLayout buttons = new LinearLayout(context);
        negative = new QButton(context, 1);
        positive = new QButton(context, 3);
        buttons.addView(negative, new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(positive, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(buttons);
        setContentView(root);
    }

    public void setMessage(int text) {
        message.setText(text);
    }

    public void setPositiveButton(int text, View.OnClickListener listener) {
        positive.setText(text);
        positive.setOnClickListener(listener);
    }

    public void setNegativeButton(int text, View.OnClickListener listener) {
        negative.setText(text);
        negative.setOnClickListener(listener);
    }
}
