/*
 * Stand-in for the host's UI library: a dialog with a spinner and a message.
 */
package uilib.components;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context) {
        super(context);
    }
}
