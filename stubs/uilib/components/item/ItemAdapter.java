/*
 * Stand-in for the host's UI library: the look of list rows, normal and section header.
 */
package uilib.components.item;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import meri.pluginsdk.BasePlugin;

public class ItemAdapter {
    private static final ItemAdapter instance = new ItemAdapter();

    public static ItemAdapter getInstance() {
        return instance;
    }

    public void setNormalStyle(QAbsListRelativeItem<?> item) {
        style(item, 48, 0xFFFFFFFF);
    }

    public void setHeaderStyle(QAbsListRelativeItem<?> item) {
        style(item, 24, 0xFFF0F0F0);
    }

    private void style(QAbsListRelativeItem<?> item, int heightDp, int colour) {
        int height = (int) (heightDp * item.getResources().getDisplayMetrics().density);
        item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        item.setBackgroundColor(colour);
        item.setPadding(height / 3, 0, height / 3, 0);
    }

    public TextView createTextView() {
        Context context = BasePlugin.getApplicationContext();
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return text;
    }
}
