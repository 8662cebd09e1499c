/*
 * Shows one CityItem's name in a list row, switching to a header look with grey text for names of
 * at most one character and to the normal look otherwise.
 */
package com.tencent.qqpimsecure.plugin.ulib.components;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import locker.CityItem;

import uilib.components.item.QAbsListRelativeItem;
import uilib.components.item.ItemAdapter;

public class CityItemView extends QAbsListRelativeItem<CityItem> {
    private TextView textView;
    /**
     * Starts false to match the normal style set in the constructor, so styles are re-applied only
     * when the kind changes.
     */
    private boolean isSingleChar = false;

    public CityItemView(Context context) {
        super(context);
        ItemAdapter.getInstance().setNormalStyle(this);
    }

    @Override
    public void updateView(CityItem item) {
        boolean singleChar = true;
        // An empty name also counts as single-character and gets the header style.
        if (item.cityName.length() > 1) {
            singleChar = false;
        }
        if (singleChar != isSingleChar) {
            isSingleChar = singleChar;
            if (isSingleChar) {
                ItemAdapter.getInstance().setHeaderStyle(this);
                textView.setTextColor(Color.parseColor("#999999"));
            } else {
                ItemAdapter.getInstance().setNormalStyle(this);
                textView.setTextColor(Color.parseColor("#4D4D4D"));
            }
        }
        super.updateView(item);
    }

    @Override
    protected void doUpdateUI(CityItem item) {
        textView.setText(item.cityName);
    }

    /**
     * textView is assigned only here, so this must run before updateView sets its color or text.
     */
    protected View createLocation2View() {
        textView = ItemAdapter.getInstance().createTextView();
        return textView;
    }
}
