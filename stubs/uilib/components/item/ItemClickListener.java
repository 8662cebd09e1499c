/*
 * Stand-in for the host's UI library: the click on a list row.
 */
package uilib.components.item;

import tcs.ListItemModel;

public interface ItemClickListener {
    void onCityClicked(ListItemModel item, int position);
}
