/*
 * Stand-in for the host's UI library: a page frame with a title, a back button and a bar of
 * buttons at the right of the title.
 */
package uilib.templates;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import tcs.apa;
import uilib.frame.PageTemplate;

public class b extends PageTemplate {
    public static class ButtonBar extends LinearLayout {
        private final ArrayList<apa> models;

        ButtonBar(Context context, ArrayList<apa> models) {
            super(context);
            this.models = models;
            notifyDataChanged();
        }

        /** Shows the buttons as their models now stand. */
        public void notifyDataChanged() {
            removeAllViews();
            for (apa model : models) {
                addView(model.createView(getContext()));
            }
        }
    }

    private final ButtonBar buttons;

    public b(Context context, String title, Object icon, Object subtitle, ArrayList<apa> models) {
        super(context, title);
        buttons = new ButtonBar(context, models);
        titleBar.addView(buttons);
    }

    public ButtonBar ZR() {
        return buttons;
    }
}
