/*
 * Stand-in for the host's UI library: a page frame without a title.
 */
package uilib.templates;

import android.content.Context;

import uilib.frame.BaseTemplate;

public class BlankTemplate extends BaseTemplate {
    public BlankTemplate(Context context) {
        super(context);
    }
}
