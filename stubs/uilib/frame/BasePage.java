/*
 * Stand-in for the host's UI library: a plugin page shown in a host activity. onCreate sets up
 * the template and the content (from the layout id, or made by the page); message -1 on the
 * page's handler loads its data on a worker thread, then hands it to the page on the main thread.
 */
package uilib.frame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

public class BasePage {
    protected Context mContext;
    protected View mContentView;
    private final Activity activity;
    private final int layoutId;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -1) {
                new Thread(new Runnable() {
                    public void run() {
                        final Object data = loadData();
                        post(new Runnable() {
                            public void run() {
                                onDataLoaded(data);
                            }
                        });
                    }
                }, "page-load").start();
            }
        }
    };

    public BasePage(Context context) {
        this(context, 0);
    }

    public BasePage(Context context, int layoutId) {
        mContext = context;
        activity = (Activity) context;
        this.layoutId = layoutId;
    }

    public BaseTemplate createTemplate() {
        return null;
    }

    protected View createContentView() {
        return null;
    }

    public View getContentView() {
        return mContentView;
    }

    public Activity getActivity() {
        return activity;
    }

    public Handler getHandler() {
        return handler;
    }

    public Object loadData() {
        return null;
    }

    public void onDataLoaded(Object data) {
    }

    public void onCreate(Bundle savedInstanceState) {
        BaseTemplate template = createTemplate();
        mContentView = layoutId != 0 ? LayoutInflater.from(mContext).inflate(layoutId, null) : createContentView();
        activity.setContentView(template == null ? mContentView : template.attach(mContentView));
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }

    /** Back key; true when the page has handled it. */
    public boolean WO() {
        return false;
    }
}
