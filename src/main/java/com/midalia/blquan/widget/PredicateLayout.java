/*
 * A flow layout that places visible children left to right and wraps to a new row when the next
 * child would pass the right edge. onMeasure and onLayout use the same wrap rule, so the measured
 * height matches the rows laid out. GONE children take no space.
 */
package com.midalia.blquan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 流式布局：子view从左到右排列，一行放不下时换到下一行
 */
public class PredicateLayout extends ViewGroup {

	private int horizontalSpacing = 0;
	private int verticalSpacing = 0;

	public PredicateLayout(Context context) {
		super(context);
	}

	public PredicateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置子view的水平、垂直间距(像素)
	 */
	public void setSpacing(int horizontalSpacing, int verticalSpacing) {
		this.horizontalSpacing = horizontalSpacing;
		this.verticalSpacing = verticalSpacing;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With an unspecified width mode there is no limit, so every child stays on one row.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

		int x = 0;
		int lineHeight = 0;
		int height = 0;
		int usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// A child first on its row never wraps, so a child wider than the row gets a row to
			// itself. With maxWidth 100, children 60 and 50 wide and spacing 10, x reaches 70 and
			// 70 + 50 > 100, so the second child starts a new row.
			if (x > 0 && x + w > maxWidth) {
				height += lineHeight + verticalSpacing;
				x = 0;
				lineHeight = 0;
			}
			x += w;
			// Width is recorded before the trailing spacing is added, so the last child in a row
			// adds no gap to the measured width.
			usedWidth = Math.max(usedWidth, x);
			x += horizontalSpacing;
			lineHeight = Math.max(lineHeight, h);
		}
		// Adds the height of the last row, which the loop never closes.
		height += lineHeight;

		int width = usedWidth + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The right limit is in the view's own coordinates, matching the positions passed to
		// child.layout.
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + w > maxRight) {
				x = getPaddingLeft();
				y += lineHeight + verticalSpacing;
				lineHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + horizontalSpacing;
			lineHeight = Math.max(lineHeight, h);
		}
	}
}
