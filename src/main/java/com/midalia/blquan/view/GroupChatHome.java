/*
 * Hosts a three-page swipe pager for one group: a GroupChatFragment page, a BbsFragment page
 * filtered to this group, and a GroupMemberFragment page. A tab strip and the pager follow each
 * other in both directions. Intent extras "groupId", "state", "activityId" and "groupName"
 * configure the screen, and the chat page receives the intent's extras as its arguments. The title
 * bar offers back, an optional activity detail link, and a settings dialog where one of three
 * notification modes is picked and sent with GroupSettingRequest. A successful response triggers a
 * local refresh broadcast, and activity results are forwarded to the chat page.
 */
package com.midalia.blquan.view;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.browser.Browser;
import com.midalia.blquan.fragment.BbsFragment;
import com.midalia.blquan.fragment.GroupChatFragment;
import com.midalia.blquan.fragment.GroupMemberFragment;
import com.midalia.blquan.fragment.MainFragment;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.http.request.GroupSettingRequest;
import com.midalia.blquan.listener.SimplePageChangeListener;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.LocalAction;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.widget.TabGroup;

public class GroupChatHome extends BaseActivity  implements TabGroup.OnTabSelectionChanged, HttpListener{
	/**
	 * Page count returned by getCount; it must match the positions 0 to 2 handled in getItem and
	 * the three tab ids.
	 */
	private final int fragmentCount = 3;
	private ViewPager mainPager;
	private TabGroup tabGroup;
	/**
	 * Index of the page the adapter last made primary; lets a tap on the second tab tell a re-tap
	 * apart from a page switch.
	 */
	private int currentTab;
	/**
	 * The first primary page that implements the interface; once set, it is never replaced.
	 */
	private MainFragment.OnCurrentTabClickListener tabListener;
	private int groupId;
	private Dialog dialog;
	private LinearLayout checkgroup;
	/**
	 * Notification mode from the "state" extra (0 if absent); it marks the dialog only when the
	 * dialog is first built, then each pick overwrites it.
	 */
	private int settingState;
	/**
	 * When greater than 0, a detail button is added to the title bar.
	 */
	private int activityId;
	
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		Intent intent = getIntent();
		groupId = intent.getIntExtra("groupId", 0);
		settingState = intent.getIntExtra("state", 0);
		activityId = intent.getIntExtra("activityId", 0);
		// The layout must be set before any findViewById call below.
		setContentView(R.layout.group_chat_home);
		
		tabGroup = (TabGroup)findViewById(R.id.tab_group);
		tabGroup.setTabSelectionListener(this);
		mainPager = (ViewPager) findViewById(R.id.main_pager);
		// FragmentPagerAdapter creates the pages lazily through getItem, so groupChatFragment
		// stays null until page 0 is first built.
		mainPager.setAdapter(new InnerFragmentAdapter(getSupportFragmentManager()));
		addListener();
		initTitle();
	}
	
	@Override
	public void onDestroy() {
		// Drops view and fragment references once the activity is torn down.
		tabGroup = null;
		mainPager = null;
		groupChatFragment = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		Tools.hideKeyboard(this);
		super.onPause();
	}
	
	/**
	 * Page选择监听
	 */
	@Override
	public void onTabSelectionChanged(int tabResId) {
		// Maps tab ids to pages 0 to 2; an unmatched id moves nothing, but the keyboard is still
		// hidden.
		switch (tabResId) {
		case R.id.chat:
			mainPager.setCurrentItem(0, true);
			break;

		case R.id.dynamic:
			// Tapping the second tab while page 1 already shows (currentTab == 1) forwards the tap
			// to that page instead of scrolling; nothing happens if no page has registered as
			// tabListener.
			if (currentTab == 1) {
				// 回调到Fragment
				if (tabListener != null) {
					tabListener.currentTabClick();
				}
			} else {
				mainPager.setCurrentItem(1, true);
			}
			break;

		case R.id.member:
			mainPager.setCurrentItem(2, true);
			break;
		}
		Tools.hideKeyboard(this);
	}
		
	private void addListener() {
		// Page-to-tab direction of the sync; a swipe to position 2 selects the third tab.
		mainPager.setOnPageChangeListener(new SimplePageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				tabGroup.setCurrentTab(position);
			}
		});
	}
	
	private class InnerFragmentAdapter extends FragmentPagerAdapter {

		public InnerFragmentAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
		    super.setPrimaryItem(container, position, object);
		    // Runs on every primary change, so currentTab always holds the visible page index.
		    currentTab = position;
		    if (object instanceof MainFragment.OnCurrentTabClickListener && tabListener == null) {
		    	tabListener = (MainFragment.OnCurrentTabClickListener)object;
		    }
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			Bundle args = null;
			switch (position) {
			case 0:
				fragment = new GroupChatFragment();
				// The chat page gets the activity's own intent extras, so groupId, groupName and
				// the rest reach it without copying each one.
				args = getIntent().getExtras();
			    fragment.setArguments(args);
			    // Kept so onActivityResult can forward results to this page.
			    groupChatFragment = fragment;
				break;
			case 1:
				fragment = new BbsFragment();
				// The feed page is told to hide its title and is limited to this group through
				// "group_id".
				args = new Bundle();
				args.putBoolean("hide_title", true);
				args.putInt("order_type", 1);
				args.putInt("bbs_group", 1);
				args.putInt("group_id", groupId);
			    fragment.setArguments(args);
				break;
			case 2:
				fragment = new GroupMemberFragment();
				break;
			}
			// Null only for a position outside 0 to 2, which getCount never allows.
			return fragment;
		}
		
		@Override
		public int getCount() {
			return fragmentCount;
		}
	}
    
    private void initTitle() {
		View titleBar = findViewById(R.id.title_bar);
		String groupName = getIntent().getStringExtra("groupName");
		// Sets the back icon, the group name as title and the settings icon on the right.
		Tools.setTitleBar(this, titleBar, R.drawable.common_icon_back, groupName, R.drawable.icon_group_settings, "", "");
		View backBtn = titleBar.findViewById(R.id.title_bar_back);
		View.OnClickListener backListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tools.hideKeyboard(getParent());
				finish();
			}
		};
		backBtn.setOnClickListener(backListener);
		
		titleBar.findViewById(R.id.title_bar_operate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingsDialog();
			}
		});
		
		// activityId defaults to 0, so the detail button stays hidden unless a positive id was
		// passed.
		if (activityId > 0) {
			TextView detail = (TextView) titleBar.findViewById(R.id.title_bar_detail);
			Drawable detailIco = getResources().getDrawable(R.drawable.icon_acticity_detail);
			// setCompoundDrawables draws nothing useful without bounds, so they are set to the
			// drawable's minimum size first.
			detailIco.setBounds(0, 0, detailIco.getMinimumWidth(), detailIco.getMinimumHeight());
			detail.setCompoundDrawables(detailIco, null, null, null);
			detail.setVisibility(View.VISIBLE);
			detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For activityId 42 this opens API_SERVER_URL +
					// "/admin/activity/share?detail=1&id=42" in Browser.
					String url = AppConfig.API_SERVER_URL + "/admin/activity/share?detail=1&" + "id=" + activityId;
					Intent intent = new Intent(GroupChatHome.this, Browser.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}
			});
		}
	}
    
    private void showSettingsDialog() {
    	// The dialog is built once and reused, so later shows keep the checked marks left by
    	// dialogListener.
    	if (dialog == null) {
    		dialog = new Dialog(this, R.style.custom_dialog);
    		dialog.setContentView(R.layout.dialog_group_settings);
    		checkgroup = (LinearLayout) dialog.findViewById(R.id.check_group);
    		// Every child gets dialogListener, but only Checkable children are marked or cleared.
    		final int count = checkgroup.getChildCount();
    		for (int i = 0; i < count; i++) {
    			View child = checkgroup.getChildAt(i);
    			child.setOnClickListener(dialogListener);
    			if (child instanceof Checkable) {
    				Log.d("-->", "群设置 state=" + settingState);
    				// Only the option whose id matches settingState is checked and given the
    				// selection icon on the right; a state matching none of the three constants
    				// leaves all options unmarked.
    				switch (settingState) {
					case SysConstants.GROUP_SETTING_NOTIFY:
						if (child.getId() == R.id.reciever_notify) {
							((Checkable)child).setChecked(true);
							((CheckedTextView)child).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_reciever_notify, 0, R.drawable.icon_settings_select, 0);
						}
						break;
					case SysConstants.GROUP_SETTING_NOT_NOTIFY:
						if (child.getId() == R.id.reciever_unnotify) {
							((Checkable)child).setChecked(true);
							((CheckedTextView)child).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_reciever_unnotify, 0, R.drawable.icon_settings_select, 0);
						}
						break;
					case SysConstants.GROUP_SETTING_NONE:
						if (child.getId() == R.id.unreciever) {
							((Checkable)child).setChecked(true);
							((CheckedTextView)child).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_unreciever, 0, R.drawable.icon_settings_select, 0);
						}
						break;
					}
    			}
    		}
    	}
    	dialog.show();
    }
    
    /**
     * Restores only the left icon and clears the right selection mark; ids other than the three
     * options are left untouched.
     */
    private void resetLeftIcon(View child) {
    	switch (child.getId()) {
		case R.id.reciever_notify:
			((CheckedTextView)child).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_reciever_notify, 0,0, 0);
			break;
		case R.id.reciever_unnotify:
			((CheckedTextView)child).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_reciever_unnotify, 0,0, 0);
			break;
		case R.id.unreciever:
			((CheckedTextView)child).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_unreciever, 0,0, 0);
			break;
		}
    }
    
    /**
     * Clears every option, checks the clicked one, sends its mode to the server and closes the
     * dialog; a click on a non-Checkable child clears all marks without sending or closing.
     */
    private View.OnClickListener dialogListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    			// checkgroup is assigned in showSettingsDialog before any child gets this
    			// listener, so it is set here.
    			final int count = checkgroup.getChildCount();
    			for (int i = 0; i < count; i++) {
    				View child = checkgroup.getChildAt(i);
    				if (child instanceof Checkable) {
    					((Checkable)child).setChecked(false);
    					resetLeftIcon(child);
    				}
    			}
    			if (v instanceof Checkable) {
    				// The response is delivered to this activity's onSuccess or onFail because it
    				// is passed as the HttpListener.
    				GroupSettingRequest request = new GroupSettingRequest();
    				request.groupId = groupId;
    				((Checkable)v).setChecked(true);
    				switch (v.getId()) {
					case R.id.reciever_notify:
						// settingState changes at once, before the server answers, so the dialog
						// keeps the user's pick whatever the response.
						settingState = SysConstants.GROUP_SETTING_NOTIFY;
						request.state = settingState;
						request.send(GroupChatHome.this);
						((CheckedTextView)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_reciever_notify, 0, R.drawable.icon_settings_select, 0);
						break;
					case R.id.reciever_unnotify:
						settingState = SysConstants.GROUP_SETTING_NOT_NOTIFY;
						request.state = settingState;
						request.send(GroupChatHome.this);
						((CheckedTextView)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_reciever_unnotify, 0, R.drawable.icon_settings_select, 0);
						break;
					case R.id.unreciever:
						settingState = SysConstants.GROUP_SETTING_NONE;
						request.state = settingState;
						request.send(GroupChatHome.this);
						((CheckedTextView)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_unreciever, 0, R.drawable.icon_settings_select, 0);
						break;
					}
    				// Dismissed only after a Checkable option was handled.
    				dialog.dismiss();
    			}
    	}
    	
    };

	@Override
	public void onSuccess(Object object) {
		// The result is refreshed only when its code equals SYS_RESPONSE_SUCCESS; other codes are
		// only ignored.
		if (object != null) {
			HttpParseResult result = (HttpParseResult) object;
			if (result.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
				Log.d("-->", "群设置已变更");
				// In-process broadcast so receivers registered for MESSAGE_GROUP_REFRESH can
				// reload group data.
				LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(new Intent(LocalAction.MESSAGE_GROUP_REFRESH));
			}
		}
	}

	@Override
	public void onFail(VolleyError error) {
	}
	
	/**
	 * Set when getItem builds page 0 and cleared in onDestroy.
	 */
	private Fragment groupChatFragment = null;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is forwarded whatever its request code; it is dropped if page 0 has not
		// been created yet.
		if (groupChatFragment != null) {
			groupChatFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
    
}
