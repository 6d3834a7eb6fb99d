/*
 * Stand-in for com.jingchen.pulltorefresh.pullableview.PullableListView (pull-to-refresh
 * library, not served by any registry): a ListView with a load-more footer (layout load_more).
 * When the footer comes into view (auto load, on by default) the list goes into its loading state
 * and calls OnLoadMoreListener.onLoadMore; loadmoreFinish() ends a load, finishAll() ends paging
 * until the next loadmoreFinish().
 */
package com.jingchen.pulltorefresh.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midalia.blquan.R;

public class PullableListView extends ListView {

	public interface OnLoadMoreListener {
		void onLoadMore(PullableListView pullableListView);
	}

	private static final int INIT = 0;
	private static final int LOADING = 1;
	private static final int FINISHED = 2;

	private int state = INIT;
	private boolean autoLoad = true;
	private OnLoadMoreListener loadMoreListener;
	private OnScrollListener userScrollListener;
	private View loadMoreView;
	private ImageView loadingIcon;
	private TextView loadStateText;
	private RotateAnimation rotating;
	/**
	 * Item count when the footer last started a load, -1 once the footer has left the screen: a
	 * failed load is not retried until the list is scrolled to its end again.
	 */
	private int loadedAtCount = -1;

	public PullableListView(Context context) {
		super(context);
		init(context);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// the footer's content is wrapped so that hiding it leaves no empty row
		FrameLayout footer = new FrameLayout(context);
		LayoutInflater.from(context).inflate(R.layout.load_more, footer, true);
		loadMoreView = footer.findViewById(R.id.loadmore_view);
		loadingIcon = (ImageView) footer.findViewById(R.id.loading_icon);
		loadStateText = (TextView) footer.findViewById(R.id.loadstate_tv);
		addFooterView(footer, null, false);
		rotating = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotating.setDuration(1000);
		rotating.setRepeatCount(Animation.INFINITE);
		rotating.setInterpolator(new LinearInterpolator());
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (userScrollListener != null) {
					userScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				checkLoad(firstVisibleItem, visibleItemCount, totalItemCount);
				if (userScrollListener != null) {
					userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	/** The app's scroll listener gets every scroll event; the footer keeps watching as well. */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		userScrollListener = l;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		loadMoreListener = listener;
	}

	public void enableAutoLoad(boolean enable) {
		autoLoad = enable;
	}

	public void setLoadmoreVisible(boolean visible) {
		loadMoreView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** Puts the footer into its loading state (the footer's own loads then call onLoadMore). */
	public void onLoading() {
		state = LOADING;
		loadingIcon.setVisibility(View.VISIBLE);
		loadingIcon.startAnimation(rotating);
		loadStateText.setText(R.string.loading);
	}

	/** Ends a load; paging goes on when the footer next comes into view or more items arrive. */
	public void loadmoreFinish() {
		state = INIT;
		loadingIcon.clearAnimation();
		loadingIcon.setVisibility(View.GONE);
		loadStateText.setText(R.string.loading);
	}

	/** No more pages: the footer says so and loads nothing until loadmoreFinish(). */
	public void finishAll() {
		state = FINISHED;
		loadingIcon.clearAnimation();
		loadingIcon.setVisibility(View.GONE);
		loadStateText.setText(R.string.load_finished);
	}

	private void checkLoad(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		boolean footerShown = visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
		if (!footerShown) {
			loadedAtCount = -1;
			return;
		}
		// a list of only headers and the footer has nothing to page on
		boolean hasItems = totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
		if (autoLoad && state == INIT && hasItems && loadMoreListener != null && loadedAtCount != totalItemCount) {
			loadedAtCount = totalItemCount;
			onLoading();
			loadMoreListener.onLoadMore(this);
		}
	}
}
