/*
 * Shows a pull-to-refresh list of trend posts loaded with TrendListRequest: pulling down reloads
 * ("down") and reaching the end loads more ("up"). Each request sends the field extra, which every
 * response overwrites; a pull-down resets it to empty first. get_type records the kind of the
 * latest request, so onSuccess knows whether to replace the rows or append to them. onSuccess and
 * onFail update the adapter and end the refresh and load-more indicators. Tapping a row opens
 * BBS_Trend with its trend id, and tapping the current tab again scrolls back to the top.
 */
package com.midalia.blquan.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.midalia.blquan.BaseFragment;
import com.midalia.blquan.R;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.request.TrendListRequest;
import com.midalia.blquan.http.response.TrendListResponse;
import com.midalia.blquan.model.bbs.Trend;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.BBS_Trend;

import java.util.ArrayList;
import java.util.List;

public class TrendListFragment extends BaseFragment implements MainFragment.OnCurrentTabClickListener, HttpListener {
	/**
	 * Cached inflated layout, reused across onCreateView calls; it is null after onDestroy, and
	 * onSuccess and onFail check that to drop late responses.
	 */
	private PullToRefreshLayout rootView;
	private PullToRefreshLayout refreshLayout;
	private PullableListView listView;
	private TrendListAdapter adapter;
	/**
	 * Starts null, so the first load sends null; after that each response replaces it.
	 */
	private String extra;
	/**
	 * Only the latest request's kind is kept; onSuccess reads it to choose between replace and
	 * append.
	 */
	private String get_type = "down";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = (PullToRefreshLayout) inflater.inflate(R.layout.fragment_trend_list, container, false);
			refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_layout);
			listView = (PullableListView) rootView.findViewById(R.id.list);
			initViews();
			// The first load runs only when the view is first inflated, not on each later
			// onCreateView.
			loadData("down");
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		rootView = null;
		refreshLayout = null;
		listView = null;
		adapter.clear();
		adapter = null;
		super.onDestroy();
	}

	private void initViews() {
		rootView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// Cleared so the reload does not send the value from the last response.
				extra = "";
				loadData("down");
			}
		});
		listView.setOnLoadMoreListener(new PullableListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore(PullableListView pullableListView) {
				loadData("up");
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), BBS_Trend.class);
				int trendId = adapter.getItem(position).trend_id;
				intent.putExtra("trend_id", trendId);
				startActivity(intent);
			}
		});
		//为listview设置适配器
		ArrayList<Trend> list = new ArrayList<Trend>();
		// Starts empty; onSuccess fills it through addAll.
		adapter = new TrendListAdapter(getActivity(), list);
		listView.setAdapter(adapter);
	}
	
	private void loadData(String get_type) {
		this.get_type = get_type;
		TrendListRequest request = new TrendListRequest();
		request.get_type = get_type;
		request.extra = extra;
		request.send(this);
	}

	@Override
	public void onSuccess(Object data) {
		// Drops null data and responses that arrive after onDestroy.
		if (rootView == null || data == null) {return;}
		TrendListResponse response = (TrendListResponse)data;
		// Overwritten from every response before the code is checked, even an error one.
		extra = response.extra;
		if (response.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
			if (response.list != null && !response.list.isEmpty()) {
				// A "down" result replaces the list, while "up" appends. An empty "down" result
				// keeps the old items.
				if (get_type.equals("down")) {
					adapter.clear();
				}
				adapter.addAll(response.list);
			}
			listView.loadmoreFinish();
		} else if (response.code.equals(SysConstants.SYS_RESPONSE_NO_MORE_DATA)){
			// A no-more-data code stops further load-more instead of just ending the current load.
			listView.finishAll();
		} else {
			listView.loadmoreFinish();
		}
		// Every "down" answer closes the refresh header: refreshFinish(0) marks success, with or
		// without more data; an error code passes 1, as onFail does.
		if (get_type.equals("down")) {
			refreshLayout.refreshFinish(response.code.equals(SysConstants.SYS_RESPONSE_SUCCESS) || response.code.equals(SysConstants.SYS_RESPONSE_NO_MORE_DATA) ? 0 : 1);
		}
	}

	@Override
	public void onFail(VolleyError error) {
		if (rootView == null) {return;}
		refreshLayout.refreshFinish(1);
		listView.loadmoreFinish();
	}

	@Override
	public void currentTabClick() {
        listView.setSelectionAfterHeaderView();
	}
	
	/**
	 * Caches the child views of a row; it is stored as the row's tag so a recycled row skips the
	 * findViewById lookups.
	 */
	private static class ViewHolder {
		ImageView porImageView;
		TextView timeView;
		TextView textView;
		TextView tipsView;
	}
	
	private static class TrendListAdapter extends ArrayAdapter<Trend> {
		public TrendListAdapter(Context context, List<Trend> objects) {
			super(context, 0, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only new rows are inflated and looked up; recycled rows reuse the holder from their
			// tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.trend_list_item, parent, false);
				holder = new ViewHolder();
				holder.porImageView = (ImageView) convertView.findViewById(R.id.portrait);
				holder.timeView = (TextView) convertView.findViewById(R.id.time);
				holder.textView = (TextView) convertView.findViewById(R.id.trend_text);
				holder.tipsView = (TextView) convertView.findViewById(R.id.trend_tips);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Trend trend = getItem(position);
			// Anonymous posts (is_anonymity 1) get the fixed anonymous portrait; other posts load
			// the author's picture, passing an empty string when there is no user and
			// default_portrait as the placeholder.
			if (trend.is_anonymity == 1) {//显示默认无名头像
				holder.porImageView.setImageResource(R.drawable.default_portrait_nm);
			} else {
				String image = "";
				if (trend.user != null) {
					image = trend.user.getHeaderPic();//获取头像图片
				}
				ImageloaderHelper.setImage(holder.porImageView, image, R.drawable.default_portrait);
			}
			holder.timeView.setText(Tools.formatTimeString(trend.created_at));
			holder.textView.setText(Tools.stringToSpannable(getContext(), trend.trend_text, false));
			holder.tipsView.setText(trend.descript);
			return convertView;
		}
	}
}
