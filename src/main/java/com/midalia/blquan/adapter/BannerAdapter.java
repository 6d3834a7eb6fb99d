/*
 * Pages a ViewPager through pre-built banner views, pairing each view with the Banner at the same
 * index so that a tap opens whatever that banner points to. Both lists are set together, by the
 * constructor or by updateData, and are read in step: getCount counts views, while instantiateItem
 * picks its index by position modulo the Banner count. Each page as it is shown gets its image
 * height fitted to the screen, a click handler for its Banner, and its image loaded from the
 * banner's image address.
 */
package com.midalia.blquan.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.midalia.blquan.R;
import com.midalia.blquan.browser.Browser;
import com.midalia.blquan.model.bbs.Banner;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.BBS_Trend;
import com.midalia.blquan.view.NoteDetail;

import java.util.ArrayList;
import java.util.List;

public class BannerAdapter extends PagerAdapter{

	/**
	 * Views are reused rather than inflated per page, so one may still be attached to a parent
	 * when requested again.
	 */
	List<View> bannerViewList;
	ArrayList<Banner> bannerList;
	private Context context;

	/**
	 * Leaves both lists and the context null, so getCount reports 0 until updateData supplies
	 * lists.
	 */
	public BannerAdapter(){
		
	}
	
	public BannerAdapter(Context context, List<View> bannerViewList, ArrayList<Banner> bannerList){
		this.context = context;
		this.bannerViewList = bannerViewList;
		this.bannerList = bannerList;
	}
	
	@Override
	public int getCount() {
		if (bannerViewList != null && !bannerViewList.isEmpty()) {
			return bannerViewList.size();
		} else {
			return 0;
		}
	}
	
	/**
	 * PagerAdapter's default reports every page as unchanged, so notifyDataSetChanged does not
	 * rebuild pages that already exist.
	 */
	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// With 3 banners, position 4 maps to index 1; final so the click handler can capture it.
		final int index = position % bannerList.size();
		View view = bannerViewList.get(index);
		// addView throws IllegalStateException for a child that already has a parent, so the
		// reused view is detached first.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		ImageView imageView = (ImageView) view.findViewById(R.id.bannerImg);
		int [] screenSize = Tools.getScreenSize(context);
		// Height is 0.4 of the first value from Tools.getScreenSize, e.g. 1080 gives 432.
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenSize[0]*0.4));
		imageView.setLayoutParams(params);
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = null;
				// Type 1 opens a note with the target parsed as bbs_id, 2 a trend with trend_id, 3
				// the browser with the target as url; a non-numeric target for types 1 and 2 makes
				// parseInt throw NumberFormatException.
				switch (bannerList.get(index).getAdvType()) {
				case 1:
					intent = new Intent(context, NoteDetail.class);
					intent.putExtra("bbs_id", Integer.parseInt(bannerList.get(index).getAdvTarget()));
					break;
				case 2:
					intent = new Intent(context, BBS_Trend.class);
					intent.putExtra("trend_id", Integer.parseInt(bannerList.get(index).getAdvTarget()));
					break;
				case 3:
					intent = new Intent(context, Browser.class);
					intent.putExtra("url", bannerList.get(index).getAdvTarget());
					break;
				default:
					break;
				}
				// 未知的广告类型不跳转
				if (intent != null) {
					context.startActivity(intent);
				}
			}
		});
		container.addView(view);
		ImageloaderHelper.setImage(imageView, bannerList.get(index).getAdvImage(), R.drawable.default_src);
		return view;
	}
	
	/**
	 * Only detaches the view; it stays in bannerViewList for later reuse.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
	
	/**
	 * Both lists are replaced together because instantiateItem indexes them in step.
	 */
	public void updateData(List<View> bannerViewList, ArrayList<Banner> bannerList){
		this.bannerViewList = bannerViewList;
		this.bannerList = bannerList;
		this.notifyDataSetChanged();
	}
	
}
