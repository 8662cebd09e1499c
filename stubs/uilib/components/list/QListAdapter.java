/*
 * Stand-in for the host's UI library: rows made by a factory and filled from their models as they
 * stood at the last notifyDataSetChanged, so a page may fill its list off the main thread; a
 * click on a clickable row goes to the model's listener.
 */
package uilib.components.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import tcs.ListItemModel;
import uilib.components.item.QAbsListRelativeItem;

public class QListAdapter extends BaseAdapter {
    private final List<ListItemModel> models;
    private List<ListItemModel> shown;
    private final ItemViewFactory factory;

    public QListAdapter(Context context, List<ListItemModel> models, ItemViewFactory factory) {
        this.models = models;
        this.shown = new ArrayList<ListItemModel>(models);
        this.factory = factory;
    }

    @Override
    public void notifyDataSetChanged() {
        shown = new ArrayList<ListItemModel>(models);
        super.notifyDataSetChanged();
    }

    public int getCount() {
        return shown.size();
    }

    public Object getItem(int position) {
        return shown.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return factory.getViewTypeCount();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ListItemModel model = shown.get(position);
        View view = convertView != null ? convertView : factory.createView(model);
        ((QAbsListRelativeItem<ListItemModel>) view).updateView(model);
        if (model.isClickable() && model.getItemClickListener() != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    model.getItemClickListener().onCityClicked(model, position);
                }
            });
        } else {
            view.setOnClickListener(null);
            view.setClickable(false);
        }
        return view;
    }
}
