/*
 * Feeds the registration carousel an effectively unbounded page count and maps each position onto
 * the view list and the image list by remainder. Each page gets the image for its index set
 * whenever it is instantiated, and updateData makes every existing page rebuild.
 */
package com.midalia.blquan.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.midalia.blquan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册页顶部的轮播图。页数无限(Register从图片数*100开始)，位置对图片数取余
 */
public class RegisterAdapter extends PagerAdapter {

	private Context context;
	private List<View> viewList;
	private ArrayList<Integer> imageList;

	public RegisterAdapter(Context context, List<View> viewList, ArrayList<Integer> imageList) {
		this.context = context;
		this.viewList = viewList;
		this.imageList = imageList;
	}

	public void updateData(List<View> viewList, ArrayList<Integer> imageList) {
		this.viewList = viewList;
		this.imageList = imageList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (viewList == null || viewList.isEmpty()) {
			return 0;
		}
		// Integer.MAX_VALUE pages let the pager scroll endlessly both ways once it starts from a
		// middle position.
		return Integer.MAX_VALUE;
	}

	@Override
	public int getItemPosition(Object object) {
		// 换了一组图片后旧页全部重建
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// For example, with 3 views, position 301 maps to view index 1.
		int index = position % viewList.size();
		View view = viewList.get(index);
		// 图片少于缓存页数时相邻位置会用到同一个view，已在显示的就另建一个
		if (view.getParent() != null) {
			view = LayoutInflater.from(context).inflate(R.layout.register_photo_item, container, false);
		}
		ImageView photo = (ImageView) view.findViewById(R.id.photo);
		// Taking the remainder again lets the image list be shorter than the view list.
		photo.setImageResource(imageList.get(index % imageList.size()));
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
