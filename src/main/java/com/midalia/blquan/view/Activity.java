/*
 * Lists activities by category, one swipeable page per category, filtered by a chosen city. On
 * create it fetches the categories, adds one tab per category to the TabGroup, and only then
 * installs a FragmentStatePagerAdapter whose pages each load their own list with pull-down refresh
 * and pull-up paging. Tabs and pager are kept in step both ways: a tab tap moves the pager with
 * the page listener detached, and a swipe selects the tab and scrolls the tab strip. The chosen
 * city lives in a static field that every page reads when it builds a request, and a new city or a
 * RESULT_OK from a detail page rebuilds all pages.
 */
package com.midalia.blquan.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.BaseFragment;
import com.midalia.blquan.R;
import com.midalia.blquan.adapter.NoDataAdapter;
import com.midalia.blquan.fragment.FindFragment;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.request.ActCatRequest;
import com.midalia.blquan.http.request.ActsRequest;
import com.midalia.blquan.http.response.ActCatResponse;
import com.midalia.blquan.http.response.ActstResponse;
import com.midalia.blquan.listener.SimplePageChangeListener;
import com.midalia.blquan.model.Act;
import com.midalia.blquan.model.Cat;
import com.midalia.blquan.model.City;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.widget.TabGroup;

import java.util.ArrayList;

public class Activity extends BaseActivity implements TabGroup.OnTabSelectionChanged {
	
	public static final int CITY_SELECT = 9010;
	public static final int ACT_DETAIL = 9011;
	private TabGroup group;
	private ViewPager mainPager;

	/**
	 * Static so that ActInnerFragment, a static nested class, can read it for every request; null
	 * means no city was picked yet, and requests then send 0 or -1 as the city id.
	 */
	private static City city;
	
	private ArrayList<Cat> cats;
	private TextView cityView;
	/**
	 * Shared by the pages and this screen to pass Cat, City and Act as JSON strings through extras
	 * and fragment arguments.
	 */
	static Gson gson = new Gson();
	/**
	 * Index of the selected page; pageChangeListener compares a new position with it to decide
	 * which way to scroll the tab strip.
	 */
	private int currentTab;
	private HorizontalScrollView tabScroll;

	@Override protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.activity_act);
		
		findViews();
		setListeners();
		
		getCats();
	}
	
	@Override protected void onDestroy() {
		group.removeAllViews();
		mainPager.removeAllViews();
		group = null;
		mainPager = null;
		tabScroll = null;
		super.onDestroy();
	}
	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == CITY_SELECT) {
			city = gson.fromJson(data.getStringExtra("city"), City.class);
			cityView.setText(city.name);
			refreshData();
		} else if (resultCode == RESULT_OK && requestCode == ACT_DETAIL) {
			// A sign-up or cancel in the detail page shows in the list.
			refreshData();
		}
	}
	
	private void refreshData() {
		PagerAdapter pagerAdapter = mainPager.getAdapter();
		// Without categories (not loaded yet, or failed) there are no pages; the new city shows
		// when they come.
		if (pagerAdapter != null) {
			pagerAdapter.notifyDataSetChanged();
		}
		// Re-selects the page that was showing, so the rebuilt pages open on the same category.
		mainPager.setCurrentItem(currentTab);
	}

	private void findViews() {
		// Label text when no city is chosen: a saved "live" value of exactly two space-separated
		// parts shows the second, so "A B" shows "B"; any other value shows whole, and an empty
		// one falls back to a fixed default city name.
		String live = "";
		String addr = PreferenceUtils.getString(this, "live");
		if (!TextUtils.isEmpty(addr)) {
			String sub[] = addr.split(" ");
			if (sub.length == 2) {
				live += sub[1];
			} else {
				live += addr;
			}
		} else {
			live += "深圳";
		}
		cityView = (TextView) findViewById(R.id.city);
		cityView.setText(city != null ? city.name : live);

		group = (TabGroup) findViewById(R.id.tab_group);
		mainPager = (ViewPager) findViewById(R.id.main_pager);
		// The cast needs TabGroup to sit directly inside a HorizontalScrollView in the layout.
		tabScroll = (HorizontalScrollView) group.getParent();
		
	}
	
	private void setListeners() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});
		
		cityView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), CitySelect.class);
				// Sends the label's current text; the picked city comes back as City JSON under
				// "city" in onActivityResult.
				intent.putExtra("city", cityView.getText());
				startActivityForResult(intent, CITY_SELECT);
			}
		});
		
		group.setTabSelectionListener(this);
		mainPager.setOnPageChangeListener(pageChangeListener);
	}
	
	private void getCats() {
		ActCatRequest request = new ActCatRequest();
		request.send(new HttpListener() {
			@Override public void onSuccess(Object data) {
				// onDestroy nulls group and mainPager: an answer after the screen closed is dropped.
				if (data != null && group != null) {
					ActCatResponse response = (ActCatResponse) data;
					cats = response.list;
					if (cats != null) {
						for (int i = 0; i < cats.size(); i++) {
							Cat cat = cats.get(i);
							CheckedTextView tabView = (CheckedTextView)
									LayoutInflater.from(Activity.this).inflate(R.layout.view_tab, group, false);
							// The tab id equals its index in cats, and onTabSelectionChanged
							// passes that id straight to setCurrentItem, so ids and pager
							// positions must match.
							tabView.setId(i);
							tabView.setText(cat.title);
							group.addView(tabView);
						}
						group.setCurrentTab(0);
						// Set after all tabs are added, because pageChangeListener uses
						// group.getChildCount() to decide when to scroll back.
						mainPager.setAdapter(new InnerFragmentAdapter(getSupportFragmentManager()));
					}
				}
			}
			// On failure no tabs and no adapter exist, so the pager stays empty and refreshData
			// only calls setCurrentItem on it.
			@Override public void onFail(VolleyError error) {
			}
		});
	}
	
	@Override public void onTabSelectionChanged(int id) {
		currentTab = id;
		// Detached so this programmatic move does not run pageChangeListener; a tap therefore
		// neither scrolls the strip nor changes scrolledTabs.
		mainPager.setOnPageChangeListener(null);
		mainPager.setCurrentItem(id, true);
		mainPager.setOnPageChangeListener(pageChangeListener);
	}
	
	/**
	 * One page per category. rootView is kept across view recreation, so the list, its adapter and
	 * the paging token in extra survive while the fragment instance lives.
	 */
	public static class ActInnerFragment extends BaseFragment {
		
		String extra;
		PullToRefreshLayout refreshLayout;
		PullableListView listView;
		boolean isNodata;
		InnerAdapter adapter;
		private View rootView;
		Cat cat;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflation, findViews and the first load happen once per fragment instance; later
			// calls reuse the same view.
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.view_listview, container, false);
				findViews();
			}
			// A view can have only one parent, so the kept view is detached from its old container
			// before it is returned again.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			return rootView;
		}
		
		public void findViews() {
			// With no "cat" argument, cat can end up null, and every request then uses category id
			// 0.
			String catJson = getArguments().getString("cat", "");
			cat = gson.fromJson(catJson, Cat.class);
			
			refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
			listView = (PullableListView) rootView.findViewById(R.id.list);
	        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
	            @Override public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
					getActs(cat == null ? 0 : cat.id, "down");
	            }
	        });
	        listView.setOnLoadMoreListener(new PullableListView.OnLoadMoreListener() {
	            @Override public void onLoadMore(PullableListView pullableListView) {
					getActs(cat == null ? 0 : cat.id, "up");
	            }
	        });
	        listView.setOnItemClickListener(itemListener);
	        listView.setAdapter(adapter = new InnerAdapter(getActivity()));
	        getActs(cat == null ? 0 : cat.id, "down");
		}
		
		final void getActs(int id, final String getType) {
			ActsRequest request = new ActsRequest();
			request.categoryId = id;
			// Uses the chosen city's id; without one it sends -1 when FindFragment.state is 2 and
			// 0 otherwise.
			request.cityId = city == null ? FindFragment.state == 2 ? -1 : 0 : city.id;
			request.getType = getType;
			// Paging token from the last non-empty answer; "down" requests a fresh list and "up"
			// the next page.
			request.extra = extra;
			request.send(new HttpListener() {
				@Override public void onSuccess(Object data) {
					if (refreshLayout != null && data != null) {
						// Both spinners stop on any non-null answer, including an empty one.
						refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
						listView.loadmoreFinish();
						ActstResponse response = (ActstResponse) data;
						if (response.list != null && !response.list.isEmpty()) {
							// After an empty "down" answer the list shows NoDataAdapter with
							// clicks off; the first non-empty answer puts back InnerAdapter and
							// the click listener.
							if (isNodata) {
								isNodata = false;
								listView.setAdapter(adapter);
								listView.setOnItemClickListener(itemListener);
							}
							// Updated only on a non-empty answer, so an empty "up" keeps the
							// previous token.
							extra = response.extra;
							if (getType.equals("down")) {
								adapter.clear();
							}
							adapter.addAll(response.list);
							// Fewer than 10 items is taken as the last page: an answer of 7 calls
							// finishAll, an answer of 10 does not.
							if (response.list.size() < 10) {
								listView.finishAll();
							}
						} else if (getType.equals("down")) {
							isNodata = true;
							NoDataAdapter noAdapter = new NoDataAdapter(listView.getContext());
							noAdapter.setText("该分类下暂时没有活动");
							listView.setAdapter(noAdapter);
							listView.setOnItemClickListener(null);
						}
					}
				}
				@Override public void onFail(VolleyError error) {
					if (refreshLayout != null) {
						refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
						listView.loadmoreFinish();
					}
				}
			});
		}
		
		AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Act act = (Act) parent.getItemAtPosition(position);
				Intent intent = new Intent(getActivity(), ActDetail.class);
				intent.putExtra("cat", gson.toJson(cat));
				intent.putExtra("act", gson.toJson(act));
				// Started from the host activity, so the result reaches Activity.onActivityResult
				// and ACT_DETAIL triggers refreshData there.
				getActivity().startActivityForResult(intent, ACT_DETAIL);
			}
		};
	}
	
	static class InnerAdapter extends ArrayAdapter<Act> {

		public InnerAdapter(Context context) {
			// Resource 0 is never inflated, because getView inflates adapter_act_item itself.
			super(context, 0, new ArrayList<Act>());
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_act_item, parent, false);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.image);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.addrView = (TextView) convertView.findViewById(R.id.addr);
				holder.timeView = (TextView) convertView.findViewById(R.id.time);
				holder.userCountView = (TextView) convertView.findViewById(R.id.user_count);
				holder.delayView = (TextView) convertView.findViewById(R.id.delay);
				convertView.setTag(holder);
			} else {
				// A recycled row carries its ViewHolder as its tag, so the child views are looked
				// up only when a row is first inflated.
				holder = (ViewHolder) convertView.getTag();
			}
			Act act = getItem(position);
			ImageloaderHelper.setImage(holder.imageView, act.img, R.drawable.default_act);
			holder.nameView.setText(act.title);
			holder.addrView.setText(act.addr);
			holder.timeView.setText(act.time);
			// The count is shown followed by a fixed sign-up suffix.
			holder.userCountView.setText(act.userCount + "人已报名");
			if (act.delay.equals("")) {
				// INVISIBLE rather than GONE keeps the row's layout the same whether or not a
				// delay text is shown.
				holder.delayView.setVisibility(View.INVISIBLE);
			} else {
				holder.delayView.setVisibility(View.VISIBLE);
				holder.delayView.setText(act.delay);
			}
			return convertView;
		}
	}
	
	private static class ViewHolder {
		ImageView imageView;
		TextView nameView;
		TextView addrView;
		TextView timeView;
		TextView userCountView;
		TextView delayView;
	}
	
	private class InnerFragmentAdapter extends FragmentStatePagerAdapter {
		
		public InnerFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override public Fragment getItem(int position) {
			// A new fragment on every call; its category is passed as JSON in the arguments, read
			// back in ActInnerFragment.findViews.
			Fragment fragment = new ActInnerFragment();
			Bundle args = new Bundle();
			if (cats != null) {
				args.putString("cat", gson.toJson(cats.get(position)));
			}
			fragment.setArguments(args);
			return fragment;
		}
		
		@Override public int getCount() {
			return cats == null ? 0 : cats.size();
		}
		
		@Override public int getItemPosition(Object object) {
			// Makes notifyDataSetChanged destroy and recreate every page, which is how refreshData
			// reloads all lists after a city change.
			return POSITION_NONE;
		}
	}
	
	/**
	 * scrolledTabs counts how many 60dp tab widths the strip has been scrolled. Moving forward onto
	 * position 3 with scrolledTabs at 0 gives 1 and a scroll of dip2px(60) pixels; moving back only
	 * scrolls while position is below childCount - 3, and scrolledTabs never goes below 0.
	 */
	private SimplePageChangeListener pageChangeListener = new SimplePageChangeListener() {
		int scrolledTabs = 0;
		@Override public void onPageSelected(int position) {
			// 60dp converted to pixels for this device, the width the strip scrolls per step.
			int tabWidth = Tools.dip2px(getApplication(), 60.0F);
			if (position > currentTab) {
				if (position > 2) {
					scrolledTabs ++;
					tabScroll.scrollTo(scrolledTabs * tabWidth, 0);
				}
			} else if (position < group.getChildCount() - 3){
				if (scrolledTabs > 0) {
					scrolledTabs --;
				}
				tabScroll.scrollTo(scrolledTabs * tabWidth, 0);
			}
			// Stored after the comparison, so the next swipe is compared against this page.
			currentTab = position;
			group.setCurrentTab(position);
		}
	};
}
