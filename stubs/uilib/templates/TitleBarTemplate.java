/*
 * Stand-in for the host's UI library: a page frame with a title and a back button.
 */
package uilib.templates;

import android.content.Context;

import uilib.frame.PageTemplate;

public class TitleBarTemplate extends PageTemplate {
    public TitleBarTemplate(Context context, String title) {
        super(context, title);
    }

    public void setButtonVisible(boolean visible) {
        setBackButtonVisible(visible);
    }
}
