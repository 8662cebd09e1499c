/*
 * Stand-in for the host's UI library: a settings row, a title and a summary, with an arrow when
 * it leads somewhere. A click goes to its listener.
 */
package tcs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import uilib.components.QTextView;
import uilib.components.item.b;

public class aow {
    protected final String title;
    protected final String summary;
    private Object tag;
    private boolean arrow;
    private b listener;

    public aow(String title, String summary) {
        this.title = title;
        this.summary = summary;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void eN(boolean arrow) {
        this.arrow = arrow;
    }

    public void a(b listener) {
        this.listener = listener;
    }

    void click(int buttonId) {
        if (listener != null) {
            listener.a(this, buttonId);
        }
    }

    /** The row's view: its texts, then what the kind of row shows at the right. */
    public View createView(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(0xFFFFFFFF);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(context, title, "d_black"));
        if (summary != null && summary.length() > 0) {
            texts.addView(text(context, summary, summaryStyle()));
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        View right = createRightView(context);
        if (right != null) {
            row.addView(right);
        }
        if (arrow) {
            row.addView(text(context, "›", "c_gray"));
        }
        if (listener != null) {
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    click(0);
                }
            });
        }
        return row;
    }

    protected String summaryStyle() {
        return "f_gray";
    }

    protected View createRightView(Context context) {
        return null;
    }

    static TextView text(Context context, String text, String style) {
        QTextView view = new QTextView(context, text);
        view.setTextStyleByName(style);
        return view;
    }
}
