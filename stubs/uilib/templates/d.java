/*
 * Stand-in for the host's UI library: the frame of a settings page, a title and a back button.
 */
package uilib.templates;

import android.content.Context;

import uilib.frame.PageTemplate;

public class d extends PageTemplate {
    public d(Context context, String title) {
        super(context, title);
    }
}
