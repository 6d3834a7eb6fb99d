/*
 * A horizontal, centred row of page-indicator dots. setPageCount rebuilds one ImageView per page,
 * and setCurrentPage wraps the index into range. updateDots gives the current dot a copy of the
 * active drawable and every other dot a copy of the inactive one. Each setter ends in updateDots,
 * so drawables may be set before or after the count.
 */
package com.midalia.blquan.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 轮播图的页码指示器：一排圆点，当前页用activeDrawable，其余用inactiveDrawable
 */
public class PageControl extends LinearLayout {

	private Drawable activeDrawable;
	private Drawable inactiveDrawable;
	private int pageCount = 0;
	private int currentPage = 0;

	public PageControl(Context context) {
		super(context);
		init();
	}

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
		// Keeps the index valid when the count shrinks: page 4 with a new count of 3 resets to 0.
		if (currentPage >= pageCount) {
			currentPage = 0;
		}
		removeAllViews();
		// Four density-independent pixels on each side of every dot.
		int margin = (int) (getResources().getDisplayMetrics().density * 4);
		for (int i = 0; i < pageCount; i++) {
			ImageView dot = new ImageView(getContext());
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(margin, 0, margin, 0);
			addView(dot, params);
		}
		updateDots();
	}

	public void setActiveDrawable(Drawable activeDrawable) {
		this.activeDrawable = activeDrawable;
		updateDots();
	}

	public void setInactiveDrawable(Drawable inactiveDrawable) {
		this.inactiveDrawable = inactiveDrawable;
		updateDots();
	}

	/**
	 * 页码超出页数时取余，无限轮播的位置也能对应到圆点
	 */
	public void setCurrentPage(int page) {
		if (pageCount <= 0) {
			return;
		}
		// With 3 pages, position 7 lights dot 1.
		currentPage = page % pageCount;
		updateDots();
	}

	private void updateDots() {
		for (int i = 0; i < getChildCount(); i++) {
			ImageView dot = (ImageView) getChildAt(i);
			dot.setImageDrawable(copyOf(i == currentPage ? activeDrawable : inactiveDrawable));
		}
	}

	/** 每个圆点各用一份drawable */
	private Drawable copyOf(Drawable drawable) {
		// A null drawable, or one without a constant state, is handed out as is and shared.
		if (drawable == null || drawable.getConstantState() == null) {
			return drawable;
		}
		// Gives each dot its own Drawable instance, since a single instance has only one set of
		// bounds.
		return drawable.getConstantState().newDrawable(getResources());
	}
}
