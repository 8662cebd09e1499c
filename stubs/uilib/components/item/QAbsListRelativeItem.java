/*
 * Stand-in for the host's UI library: a list row that shows a model; the subclass makes the view
 * of its second location and fills it from the model.
 */
package uilib.components.item;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class QAbsListRelativeItem<T> extends RelativeLayout {
    public QAbsListRelativeItem(Context context) {
        super(context);
        View view = createLocation2View();
        if (view != null) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_VERTICAL);
            addView(view, params);
        }
    }

    protected View createLocation2View() {
        return null;
    }

    public void updateView(T model) {
        doUpdateUI(model);
    }

    protected abstract void doUpdateUI(T model);
}
