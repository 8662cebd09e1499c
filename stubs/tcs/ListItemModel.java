/*
 * Stand-in for the host's UI library: the model of a list row.
 */
package tcs;

import uilib.components.item.ItemClickListener;

public class ListItemModel {
    private final short type;
    private boolean clickable = true;
    private ItemClickListener listener;

    public ListItemModel(short type) {
        this.type = type;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public ItemClickListener getItemClickListener() {
        return listener;
    }
}
