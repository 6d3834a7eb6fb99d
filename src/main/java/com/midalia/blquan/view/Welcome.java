/*
 * Shows a swipeable run of full-screen intro pages, one per image in listPageImage, with a row of
 * dot indicators, and moves on to the Register screen when the user taps the last page or keeps
 * dragging at its end. onCreate builds the page views and one dot per page, then hands the pages
 * to the pager adapter and registers the activity as its page listener. onPageSelected keeps the
 * dots and currentPageIndex in step with the pager. onPageScrollStateChanged sets isScrolling,
 * which gates the end-of-pages check in onPageScrolled. Both exits set the "user_is_first_use"
 * preference to false and finish this activity.
 */
package com.midalia.blquan.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.midalia.blquan.R;
import com.midalia.blquan.adapter.WelcomeAdapter;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class Welcome extends android.app.Activity implements ViewPager.OnPageChangeListener{
	
	private ViewPager viewPager;
	private ViewGroup viewGroup;	
	private List<View> listPage;	
	private List<ImageView> listPageIndicator;	
	/**
	 * The page count comes from this array. listColor is indexed with the same i, so it needs at
	 * least as many entries as this one; with four images only the first four colors are used.
	 */
	private int[] listPageImage = {R.drawable.welcome1, 
								   R.drawable.welcome3, 
								   R.drawable.welcome4,
								   R.drawable.welcome5};
	
	private int[] listColor = {R.color.welcome_bg1,
							   R.color.welcome_bg2,
							   R.color.welcome_bg3,
							   R.color.welcome_bg4,
							   R.color.welcome_bg5}; 
	
	/**
	 * Updated by onPageSelected. Dot listeners compare against it so that tapping the current
	 * page's dot does nothing.
	 */
	private int currentPageIndex = 0;
	
	/**
	 * Set before either exit navigates. The drag path checks it so that it cannot start Register a
	 * second time.
	 */
	private boolean isShowRegisterPage = false;
	
	private float downX = -1, upX = -1;
	
	/**
	 * True only while the user's finger is dragging, so settling or programmatic scrolls never
	 * trigger the exit.
	 */
	private boolean isScrolling = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.welcome);
		LayoutInflater mInflater=getLayoutInflater();

		// 获取实例对象
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewGroup = (ViewGroup) findViewById(R.id.viewGroup);

		listPage = new ArrayList<View>();

		for (int i = 0; i < listPageImage.length; i++) {
			View pageView = mInflater.inflate(R.layout.welcome_item,
					null);
			ImageView imgPage = (ImageView) pageView
					.findViewById(R.id.imgWelcome);
			imgPage.setImageResource(listPageImage[i]);
			pageView.setBackgroundColor(getResources().getColor(
					listColor[i]));// 各页面背景颜色
			listPage.add(pageView);
		}
		
		// Only the last page gets a click listener; tapping it is the explicit way out of the
		// intro.
		listPage.get(listPage.size() - 1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isShowRegisterPage = true;
				PreferenceUtils.setBool(Welcome.this, "user_is_first_use", false);
				goRegisterPage();		
			}
		});
		
		listPageIndicator = new ArrayList<ImageView>();
		int margin_in_px = Tools.dip2px(this, 3);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  
                LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(margin_in_px, 0, margin_in_px, 0);
		
		for (int i = 0; i < listPage.size(); i++) {
		
			// Copied to a final local so that each dot's listener keeps its own page position.
			final int index = i;
			
		    ImageView image = new ImageView(this);
		    image.setLayoutParams(params);
		    
		    image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Jumps without animation. The pager then calls onPageSelected, which recolors
					// the dots and updates currentPageIndex.
					if(index != currentPageIndex){
						viewPager.setCurrentItem(index, false);
					}
					
				}
			});
		    
		    listPageIndicator.add(image);
			
			// The pager starts on page 0, so the first dot is drawn as current from the outset.
			if(i == 0){
				listPageIndicator.get(i).setBackgroundResource(R.drawable.page_indicator_current);
			}else{
				listPageIndicator.get(i).setBackgroundResource(R.drawable.page_indicator);
			}
			
			viewGroup.addView(image);
		}
		// 添加适配器
		WelcomeAdapter mWelcomeAdapter = new WelcomeAdapter(this, listPage);
		viewPager.setAdapter(mWelcomeAdapter);
		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(0);
	}
	
	@Override
	protected void onDestroy() {
		viewPager = null;
		viewGroup = null;
		listPage = null;
		listPageIndicator = null;
		listPageImage = null;
		listColor = null;
		super.onDestroy();
	}
	
	private void goRegisterPage(){
		Intent intent = new Intent(this, Register.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Any state other than dragging, whether idle or settling, clears the flag.
		if(state == ViewPager.SCROLL_STATE_DRAGGING){
			isScrolling = true;
		}else{
			isScrolling = false;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
		if(isScrolling){
			// On the last page (position 3 with four pages), an offset of 0 pixels during a drag
			// means the pager cannot move any further, so a swipe past the end counts as leaving
			// the intro.
			if(position == listPage.size() - 1 && positionOffsetPixels == 0){
				if(!isShowRegisterPage){
					isShowRegisterPage = true;
					PreferenceUtils.setBool(this, "user_is_first_use", false);
					goRegisterPage();
				}
			}
		}		
	}

	@Override
	public void onPageSelected(int position) {
		// Positions run from 0 to size-1, so the modulo leaves them unchanged; for example,
		// position 2 of 4 highlights dot 2.
		setImageBackground(position % listPage.size());
		currentPageIndex = position;
	}
	
	private void setImageBackground(int selectedIndex) {  
	    for (int i = 0; i < listPage.size(); i++) {  
	        if (i == selectedIndex) {  
	        	listPageIndicator.get(i).setBackgroundResource(R.drawable.page_indicator_current);
	        } else {  
	        	listPageIndicator.get(i).setBackgroundResource(R.drawable.page_indicator);
	        }  
	    }  
	}
}
