/*
 * Stand-in for the host's UI library: a page frame with an empty title.
 */
package uilib.templates;

import android.content.Context;

import uilib.frame.PageTemplate;

public class PlainTemplate extends PageTemplate {
    public PlainTemplate(Context context) {
        super(context, null);
    }
}
