/*
 * Stand-in for the host's UI library: a page frame whose title bar has a back button and the
 * title. Back goes to the activity's back handling unless the page sets its own listener.
 */
package uilib.frame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PageTemplate extends BaseTemplate {
    protected final TextView backButton;
    protected final TextView titleView;

    public PageTemplate(final Context context, String title) {
        super(context);
        backButton = new TextView(context);
        backButton.setText("返回");
        backButton.setTextColor(Color.WHITE);
        backButton.setGravity(Gravity.CENTER);
        backButton.setPadding(24, 0, 24, 0);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((Activity) context).onBackPressed();
            }
        });
        titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleBar.addView(backButton, new LinearLayout.LayoutParams(-2, -1));
        titleBar.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
    }

    public void setBackButtonVisible(boolean visible) {
        backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Sets the back button's listener. */
    public void b(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }
}
