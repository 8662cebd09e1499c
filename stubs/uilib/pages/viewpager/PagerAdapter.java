/*
 * Stand-in for the host's UI library: the pager's adapter, handing on to the support library's.
 */
package uilib.pages.viewpager;

public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
