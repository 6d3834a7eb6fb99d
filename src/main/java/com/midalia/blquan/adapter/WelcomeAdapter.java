/*
 * Pages a fixed list of prebuilt views: each page is the view at its index, added to the pager's
 * container when shown and removed when dropped, so the view itself serves as the page key.
 */
package com.midalia.blquan.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;


import java.util.List;

/**
 * 欢迎页的分页适配器，每页是Welcome建好的view
 */
public class WelcomeAdapter extends PagerAdapter {

	private List<View> listPage;

	public WelcomeAdapter(Context context, List<View> listPage) {
		this.listPage = listPage;
	}

	@Override
	public int getCount() {
		// A null list gives zero pages instead of failing.
		return listPage == null ? 0 : listPage.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = listPage.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
