/*
 * Stand-in for the host's UI library: a settings page, rows in sections. A row is shown again
 * when the page says it changed.
 */
package tcs;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;

import uilib.frame.BasePage;

public class aqu extends BasePage {
    private LinearLayout list;
    private final HashMap<aow, View> views = new HashMap<aow, View>();

    public aqu(Context context) {
        super(context);
    }

    @Override
    protected View createContentView() {
        ScrollView scroll = new ScrollView(mContext);
        list = new LinearLayout(mContext);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        return scroll;
    }

    /** Removes all rows. */
    public void Zz() {
        list.removeAllViews();
        views.clear();
    }

    /** Appends a section of rows. */
    public void a(String title, ArrayList<aow> rows) {
        if (title != null) {
            list.addView(aow.text(mContext, title, "f_gray"));
        }
        for (aow row : rows) {
            View view = row.createView(mContext);
            views.put(row, view);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = 1;
            list.addView(view, params);
        }
    }

    /** Shows a row again after its state changed. */
    public void l(aow row) {
        View old = views.get(row);
        if (old != null) {
            int index = list.indexOfChild(old);
            View view = row.createView(mContext);
            views.put(row, view);
            list.removeViewAt(index);
            list.addView(view, index, old.getLayoutParams());
        }
    }
}
