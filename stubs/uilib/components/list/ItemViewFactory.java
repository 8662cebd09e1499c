/*
 * Stand-in for the host's UI library: makes the row view for a model.
 */
package uilib.components.list;

import android.view.View;

import tcs.ListItemModel;

public abstract class ItemViewFactory {
    public abstract int getViewTypeCount();

    public abstract View createView(ListItemModel model);
}
