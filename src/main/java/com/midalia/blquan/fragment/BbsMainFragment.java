/*
 * Forum screen made of a title bar with a post button, a three-tab TabGroup and a ViewPager of
 * child fragments. Selecting a tab scrolls the pager to the matching page, and swiping the pager
 * moves the tab highlight back, so the two stay in step. The adapter records whichever page is
 * currently primary as currentTabClickListener, and currentTabClick forwards a repeated tap on the
 * bottom tab to that page. The post button first checks verification status, then either sends a
 * user with an incomplete profile to PersonPage or opens PublishNote. The inflated view is cached
 * across onCreateView calls and is released in onDestroy.
 */
package com.midalia.blquan.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midalia.blquan.BaseFragment;
import com.midalia.blquan.R;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.UserInfo;
import com.midalia.blquan.listener.SimplePageChangeListener;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.PersonPage;
import com.midalia.blquan.view.PublishNote;
import com.midalia.blquan.widget.RegistVerifyManager;
import com.midalia.blquan.widget.TabGroup;
import com.midalia.blquan.xmpp.XmppService;

public class BbsMainFragment extends BaseFragment implements TabGroup.OnTabSelectionChanged, MainFragment.OnCurrentTabClickListener {
	
	/**
	 * Must match the number of cases in getItem; any position beyond those cases would get a null
	 * fragment.
	 */
	private final int fragmentCount = 3;

	private ViewPager mainPager;
	private TabGroup tabGroup;
	private View rootView;

	/**
	 * Points at the pager page that was last made primary and implements the interface; a page
	 * that does not implement it leaves the previous value unchanged.
	 */
	private MainFragment.OnCurrentTabClickListener currentTabClickListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built only once, so when the fragment's view is recreated the same tabs,
		// pager and listeners are reused instead of being inflated again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_bbs_main, container, false);
			tabGroup = (TabGroup) rootView.findViewById(R.id.tab_group);
			tabGroup.setTabSelectionListener(this);

			mainPager = (ViewPager) rootView.findViewById(R.id.main_pager);
			mainPager.setAdapter(new InnerFragmentAdapter(getChildFragmentManager()));
			addListener();
			initTitle();
		}
		// A cached view may still belong to its previous container, and Android throws
		// IllegalStateException when a view that already has a parent is added to another, so it
		// is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Dropping these references releases the cached view tree and the child page held as the
		// listener once the fragment goes away.
		rootView = null;
		tabGroup = null;
		mainPager = null;
		currentTabClickListener = null;
		super.onDestroy();
	}

	private void addListener() {
		if (getActivity() instanceof MainFragment) {
			((MainFragment) getActivity()).addOnCurrentTabClickListener(R.id.tab_bbs, this);
		}
		// Keeps the tab highlight in step when the user swipes: moving to page 2, for example,
		// highlights the third tab.
		mainPager.setOnPageChangeListener(new SimplePageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				tabGroup.setCurrentTab(position);
			}
		});
	}

	private void initTitle() {
		final Context context = getActivity();
		View titleBar = rootView.findViewById(R.id.title_bar);
		Tools.setTitleBar(context, titleBar, 0, "白领圈",
                R.drawable.bbs_send_post, "", "发帖");
		titleBar.findViewById(R.id.title_bar_operate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens at all unless checkStatus reports the account as verified.
				boolean isVerified = RegistVerifyManager.getInstance().checkStatus((Activity) context);
				if(isVerified) {
					// The profile is looked up by the current JID; a complete value of 0 means the
					// user is sent to fill in their profile instead of posting.
					UserInfo user = DbHelper.getInstance().getUserInfo(XmppService.getMyJid());
					if (user.getComplete() == 0) {
						Tools.showMessage(context, "发帖前，请先完善一下您的个人资料吧~");
						Intent intent = new Intent(context, PersonPage.class);
						// REORDER_TO_FRONT brings an existing PersonPage in the task to the front
						// rather than stacking a second copy.
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						context.startActivity(intent);
					} else {
						Intent intent = new Intent(context, PublishNote.class);
						context.startActivity(intent);
					}
				}
			}
		});
	}

	@Override
	public void onTabSelectionChanged(int id) {
		// Maps tab ids to pager positions 0, 1 and 2 and scrolls there smoothly; any other id is
		// ignored.
		switch(id) {
		case R.id.hotest:
			mainPager.setCurrentItem(0, true);
			break;
		case R.id.all_trend:
			mainPager.setCurrentItem(1, true);
			break;
		case R.id.latest:
			mainPager.setCurrentItem(2, true);
			break;
		}
	}

	private class InnerFragmentAdapter extends FragmentPagerAdapter {
		
		public InnerFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			if(object instanceof MainFragment.OnCurrentTabClickListener){
				currentTabClickListener = (MainFragment.OnCurrentTabClickListener) object;
			}
		}

		@Override
		public Fragment getItem(int position) {
			// Pages 0 and 2 are both BbsFragment with its own title hidden; page 2 also passes
			// order_type 1, which distinguishes the latest list from the hottest list.
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new BbsFragment();
				Bundle arg = new Bundle();
                arg.putBoolean("hide_title", true);
				fragment.setArguments(arg);
				break;
			case 1:
				// The middle page is a different fragment type and receives no arguments.
				fragment = new TrendListFragment();
				break;
			case 2:
				fragment = new BbsFragment();
				arg = new Bundle();
                arg.putBoolean("hide_title", true);
                arg.putInt("order_type", 1);
                fragment.setArguments(arg);
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return fragmentCount;
		}
	}

	@Override
	public void currentTabClick() {
		// If no primary page has implemented the listener yet, a repeated tab tap does nothing.
		if(currentTabClickListener != null){
			currentTabClickListener.currentTabClick();
		}
	}
}
