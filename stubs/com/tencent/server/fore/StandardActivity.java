/*
 * Stand-in for the host's page activity. It shows the foreground plugin's page for "pivid", or
 * its desktop view for "dvid", and passes on the activity's lifecycle, results and back key.
 */
package com.tencent.server.fore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;

import meri.pluginsdk.PluginContext;
import uilib.components.DesktopBaseView;
import uilib.frame.BasePage;

public class StandardActivity extends Activity {
    /** The activity on top, which plugin pages start others from. */
    public static StandardActivity current;
    private BasePage page;
    private DesktopBaseView desktopView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        Intent intent = getIntent();
        if (intent.hasExtra("dvid")) {
            desktopView = PluginContext.loaded.foreground.a(intent.getIntExtra("dvid", 0), intent.getExtras(), this);
            if (desktopView != null) {
                // Shown as a dialog: no title bar, centred, at the size the plugin gives it.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(desktopView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                desktopView.onCreate();
                return;
            }
        } else {
            page = PluginContext.loaded.foreground.a(intent.getIntExtra("pivid", 0), this);
            if (page != null) {
                page.onCreate(savedInstanceState);
                return;
            }
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
        if (page != null) {
            page.onResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (page == null || !page.WO()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (page != null) {
            page.onDestroy();
        }
        if (desktopView != null) {
            desktopView.onDestroy();
        }
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }
}
