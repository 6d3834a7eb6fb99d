/*
 * Implements all three ViewPager page-change callbacks as empty methods, so a subclass overrides
 * only the ones it needs.
 */
package com.midalia.blquan.listener;

import android.support.v4.view.ViewPager;

public class SimplePageChangeListener implements ViewPager.OnPageChangeListener{

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
