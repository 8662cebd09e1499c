/*
 * Stand-in for the host's UI library: a page frame with a title, a back button and a menu button
 * that shows when the page asks for it.
 */
package uilib.templates;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import uilib.frame.PageTemplate;

public class TitleTemplate extends PageTemplate {
    private final TextView menuButton;

    public TitleTemplate(Context context, String title) {
        super(context, title);
        menuButton = new TextView(context);
        menuButton.setText("菜单");
        menuButton.setTextColor(Color.WHITE);
        menuButton.setPadding(24, 0, 24, 0);
        menuButton.setVisibility(View.GONE);
        titleBar.addView(menuButton);
    }

    public void setMenuButtonVisible(boolean visible) {
        menuButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
