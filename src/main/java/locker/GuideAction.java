/*
 * Pairs a settings screen intent with the tip text shown over it.
 */
package locker;

import android.content.Intent;

/**
 * A settings screen to open and the tip shown over it.
 */
public class GuideAction {
    public Intent intent;
    public String tip;
}
