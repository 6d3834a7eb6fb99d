/*
 * Hands a fixed list of prebuilt page views to a ViewPager, adding and removing the same view
 * objects instead of creating new ones, so each view is also its own page key.
 */
package com.midalia.blquan.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 表情面板的分页适配器，每页是一个已经建好的view
 */
public class FacePageAdapter extends PagerAdapter {

	private List<View> viewList;

	public FacePageAdapter(List<View> viewList) {
		this.viewList = viewList;
	}

	@Override
	public int getCount() {
		// A null list yields zero pages.
		return viewList == null ? 0 : viewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = viewList.get(position);
		// 切换表情类型时同一页可能还挂在旧的ViewPager上
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only detaches the view; the list still holds it for the next time the page is
		// instantiated.
		container.removeView((View) object);
	}
}
