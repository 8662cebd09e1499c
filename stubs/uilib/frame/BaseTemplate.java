/*
 * Stand-in for the host's UI library: the frame of a page, a title bar over the page's content.
 */
package uilib.frame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class BaseTemplate {
    protected final Context mContext;
    protected final LinearLayout titleBar;
    private final LinearLayout root;
    private final FrameLayout content;

    public BaseTemplate(Context context) {
        mContext = context;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        titleBar = new LinearLayout(context);
        titleBar.setBackgroundColor(0xFF1E88E5);
        titleBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int height = (int) (48 * context.getResources().getDisplayMetrics().density);
        root.addView(titleBar, new LinearLayout.LayoutParams(-1, height));
        content = new FrameLayout(context);
        content.setBackgroundColor(0xFFF5F5F5);
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    public View getContentView() {
        return content;
    }

    public void setTitleBarVisible(boolean visible) {
        titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    View attach(View page) {
        if (page != null) {
            content.addView(page, new FrameLayout.LayoutParams(-1, -1));
        }
        return root;
    }
}
