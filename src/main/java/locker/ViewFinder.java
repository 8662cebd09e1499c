/*
 * Collects every TextView in a view tree, for callers that need all of its texts.
 */
package locker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class ViewFinder {

    /** Every text view under the root, depth first in child order. */
    public static ArrayList<TextView> findTextViews(View root) {
        ArrayList<TextView> found = new ArrayList<TextView>();
        collect(root, found);
        return found;
    }

    private static void collect(View view, ArrayList<TextView> found) {
        // A view that is neither a TextView nor a ViewGroup adds nothing, and the search does not
        // descend below a TextView.
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }
}
