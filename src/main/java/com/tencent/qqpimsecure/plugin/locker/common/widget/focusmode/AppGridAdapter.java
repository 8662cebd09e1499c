/*
 * Shows a list of AppItem objects as grid cells, each with the item's icon and name. A cell is
 * inflated through the plugin's inflater, and its icon and title views are kept in a tag holder,
 * so a recycled cell skips the view lookups. Every position reports itself disabled, so the grid
 * displays the apps without letting any be selected or clicked.
 */
package com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

import java.util.List;

import locker.AppItem;

import uilib.components.QTextView;

public class AppGridAdapter extends ArrayAdapter<AppItem> {
    public AppGridAdapter(Context context, int textViewResourceId, List<AppItem> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cellView = convertView;
        ViewHolder viewHolder = null;

        if (convertView == null) {
            cellView = LockerPlugin.getInstance().inflate(getContext(), R.layout.a, null);
            ImageView imageView = (ImageView) cellView.findViewById(R.id.a);
            QTextView textView = (QTextView) cellView.findViewById(R.id.b);

            viewHolder = new ViewHolder();
            viewHolder.icon = imageView;
            viewHolder.title = textView;

            cellView.setTag(viewHolder);
        }

        // The holder is read back from the tag on both paths, so a new cell and a recycled one
        // bind the same way. A recycled view that carries no holder tag is returned without being
        // bound.
        viewHolder = (ViewHolder) cellView.getTag();
        if (viewHolder != null) {
            viewHolder.icon.setImageDrawable(getItem(position).icon);
            viewHolder.title.setText(getItem(position).name);
        }

        return cellView;
    }

    /**
     * Together with areAllItemsEnabled returning false, this makes the list widget treat each cell
     * as a non-clickable item.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    private class ViewHolder {
        QTextView title;
        ImageView icon;
    }
}
