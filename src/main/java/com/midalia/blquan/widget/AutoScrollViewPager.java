/*
 * A ViewPager that moves ahead one page every interval milliseconds while auto-scroll is on. After
 * the last page it jumps back to the first without animation. The timer is a Runnable that reposts
 * itself on the view's queue; a touch down pauses it and the matching up or cancel resumes it.
 * Detaching removes the timer but keeps isAutoScroll set, so reattaching starts it again.
 */
package com.midalia.blquan.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 自动轮播的ViewPager，每隔interval毫秒翻到下一页，最后一页之后回到第一页
 */
public class AutoScrollViewPager extends ViewPager {

	/**
	 * Read on every repost, so a new value takes effect from the next tick.
	 */
	private long interval = 3000L;
	private boolean stopScrollWhenTouch = true;
	private boolean isAutoScroll = false;
	/** 按下时暂停了轮播，抬起时恢复 */
	private boolean isStopByTouch = false;

	private Runnable scrollTask = new Runnable() {

		@Override
		public void run() {
			scrollOnce();
			// Reposting keeps one startAutoScroll running until the callbacks are removed.
			postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置轮播间隔(毫秒)
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * 按下时是否停止轮播
	 */
	public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
		this.stopScrollWhenTouch = stopScrollWhenTouch;
	}

	public void startAutoScroll() {
		// Removing first stops repeated calls from stacking several timers.
		removeCallbacks(scrollTask);
		isAutoScroll = true;
		postDelayed(scrollTask, interval);
	}

	public void stopAutoScroll() {
		isAutoScroll = false;
		removeCallbacks(scrollTask);
	}

	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		if (adapter == null || adapter.getCount() <= 1) {
			return;
		}
		int next = getCurrentItem() + 1;
		if (next >= adapter.getCount()) {
			// With 3 pages, from item 2 next is 3, so the pager returns to 0 without animation.
			setCurrentItem(0, false);
		} else {
			setCurrentItem(next, true);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (stopScrollWhenTouch) {
			int action = ev.getActionMasked();
			// Pauses only if auto-scroll was on, so lifting the finger never starts scrolling that
			// had been stopped.
			if (action == MotionEvent.ACTION_DOWN && isAutoScroll) {
				isStopByTouch = true;
				stopAutoScroll();
			} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isStopByTouch) {
				isStopByTouch = false;
				startAutoScroll();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (isAutoScroll) {
			startAutoScroll();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// 离开窗口时只停止计时，重新显示时继续轮播
		removeCallbacks(scrollTask);
		super.onDetachedFromWindow();
	}
}
