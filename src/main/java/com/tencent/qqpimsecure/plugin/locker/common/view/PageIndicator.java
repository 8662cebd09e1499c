package com.tencent.qqpimsecure.plugin.locker.common.view;

import uilib.pages.viewpager.ViewPager;

/**
 * Interface notifying callbacks from the view pager
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

}
