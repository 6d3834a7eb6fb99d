/*
 * An activity that shows one of four tab fragments under a TabGroup and keeps two badges current.
 * onCreate opens the tab picked by the intent extra "tab_index", then registers a local broadcast
 * receiver for unread-refresh and incoming-message actions and a preference listener on the BBS,
 * LIKE and VERSION files; onDestroy unregisters both. Picking another tab runs showTab, which adds
 * the tab's fragment on first use and afterwards only shows or hides it, so each fragment survives
 * switches. Picking the tab already shown goes to the listener registered for it instead. The
 * nested MessageFragment swaps its private-chat and group-chat children the same way.
 */
package com.midalia.blquan.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.BaseFragment;
import com.midalia.blquan.R;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.GroupMsgList;
import com.midalia.blquan.db.model.MsgList;
import com.midalia.blquan.util.LocalAction;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.SysUpgrate;
import com.midalia.blquan.widget.TabGroup;
import com.midalia.blquan.xmpp.XmppEvents;
import com.midalia.blquan.xmpp.XmppService;

/**
 * 主界面：底部四个标签（论坛、发现、消息、我的），每个标签一个Fragment，切换时保留实例。
 */
public class MainFragment extends BaseActivity implements TabGroup.OnTabSelectionChanged,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * 再次点击当前标签时的回调
     */
    public interface OnCurrentTabClickListener {
        void currentTabClick();
    }

    /**
     * Order matters: a position in this array is what "tab_index" selects, and showTab walks all
     * of it to hide every other tab. For example, index 2 opens the message tab.
     */
    private static final int[] TAB_IDS = {R.id.tab_bbs, R.id.tab_find, R.id.tab_message, R.id.tab_mine};

    /**
     * Keyed by tab view id. A second listener added for the same id replaces the first, and a tab
     * with none ignores a repeated click.
     */
    private final SparseArray<OnCurrentTabClickListener> tabClickListeners = new SparseArray<OnCurrentTabClickListener>();
    private TabGroup tabMenu;
    private TextView unread;
    private View mineUnread;
    /**
     * Id of the tab that showTab last showed. It is 0 until onCreate calls showTab, and
     * onTabSelectionChanged compares against it to tell a repeated click from a switch.
     */
    private int currentTabId;
    /**
     * Ignores the intent's contents and recounts the unread messages from the database on every
     * broadcast.
     */
    private final BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showUnreadCount();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_main);
        tabMenu = (TabGroup) findViewById(R.id.tab_menu);
        tabMenu.setTabSelectionListener(this);
        unread = (TextView) findViewById(R.id.unread);
        mineUnread = findViewById(R.id.mine_unread);

        // When the extra is absent, the default 0 opens the forum tab, which is TAB_IDS[0].
        int index = getIntent().getIntExtra("tab_index", 0);
        tabMenu.setCurrentTab(index);
        // Shows the fragment for that index and records its id in currentTabId.
        showTab(TAB_IDS[index]);

        IntentFilter filter = new IntentFilter(LocalAction.MESSAGE_UNREAD_REFRESH);
        filter.addAction(XmppEvents.Message_Action_Receive);
        filter.addAction(XmppEvents.Message_Action_Receive_Group_Msg);
        LocalBroadcastManager.getInstance(this).registerReceiver(unreadReceiver, filter);
        // Any change in these three files reruns showMineNotice, so the red dot updates without
        // waiting for onResume.
        for (String file : new String[]{"BBS", "LIKE", "VERSION"}) {
            getSharedPreferences(file, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        }
        // 静默检查新版本，结果记入VERSION
        new SysUpgrate(this, false).checkNewVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showUnreadCount();
        showMineNotice();
    }

    @Override
    protected void onDestroy() {
        // The same three file names must stay in both this list and the one in onCreate, or a
        // listener stays attached to a file.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unreadReceiver);
        for (String file : new String[]{"BBS", "LIKE", "VERSION"}) {
            getSharedPreferences(file, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }

    public void addOnCurrentTabClickListener(int tabViewId, OnCurrentTabClickListener listener) {
        tabClickListeners.put(tabViewId, listener);
    }

    @Override
    public void onTabSelectionChanged(int id) {
        // A click on the tab already showing does not rebuild it. It goes to that tab's listener,
        // if one was added.
        if (id == currentTabId) {
            OnCurrentTabClickListener listener = tabClickListeners.get(id);
            if (listener != null) {
                listener.currentTabClick();
            }
        } else {
            showTab(id);
        }
    }

    private void showTab(int id) {
        // One transaction covers all four tabs, so the new tab appears and the old one disappears
        // in the same commit.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int tabId : TAB_IDS) {
            // Fragments are tagged with their tab's view id as a string. That tag is how later
            // calls, and a recreated activity, find the existing instance instead of making a new
            // one.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(String.valueOf(tabId));
            if (tabId == id) {
                if (fragment == null) {
                    transaction.add(R.id.fragment_content, newTabFragment(tabId), String.valueOf(tabId));
                } else {
                    transaction.show(fragment);
                }
            } else if (fragment != null) {
                transaction.hide(fragment);
            }
        }
        // commitAllowingStateLoss lets a switch go through even after the activity state has been
        // saved, at the cost that this change may not be restored later.
        transaction.commitAllowingStateLoss();
        currentTabId = id;
    }

    private Fragment newTabFragment(int tabId) {
        switch (tabId) {
            case R.id.tab_find:
                return new FindFragment();
            case R.id.tab_message:
                return new MessageFragment();
            case R.id.tab_mine:
                return new MineFragment();
            default:
                // Any id other than the three listed, R.id.tab_bbs included, gets the forum
                // fragment.
                return new BbsMainFragment();
        }
    }

    /**
     * 消息标签的未读数：单聊与群聊会话的未读消息之和
     */
    private void showUnreadCount() {
        int count = 0;
        // Without a logged-in jid the count stays 0 and the badge is hidden.
        if (XmppService.getMyJid() != null) {
            for (MsgList msgList : DbHelper.getInstance().getAllMsgList()) {
                count += msgList.getUnread();
            }
            for (GroupMsgList groupMsgList : DbHelper.getInstance().getMyGroupMsgList()) {
                count += groupMsgList.getUnread();
            }
        }
        // Caps the text: 150 unread shows as "99+", 7 shows as "7", and 0 hides the view.
        unread.setText(count > 99 ? "99+" : String.valueOf(count));
        unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * “我的”标签上的红点：有新帖子回复、新的喜欢或新版本时显示
     */
    private void showMineNotice() {
        String myJid = XmppService.getMyJid();
        // Each flag counts only when it is stored as exactly "1"; a missing key reads as "" and
        // leaves the dot off. The BBS and LIKE keys are per user through the jid suffix, while
        // VERSION is shared by all users.
        boolean notice = "1".equals(PreferenceUtils.getPrefStringByKey(this, "BBS", "BBS_NEW_" + myJid))
                || "1".equals(PreferenceUtils.getPrefStringByKey(this, "LIKE", "LIKE_NEW_" + myJid))
                || "1".equals(PreferenceUtils.getPrefStringByKey(this, "VERSION", "VERSION"));
        mineUnread.setVisibility(notice ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Does not look at which file or key changed; it re-reads all three flags.
        showMineNotice();
    }

    /**
     * 消息标签：标题栏切换单聊会话列表与群聊列表
     */
    public static class MessageFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

        /**
         * Kept across onCreateView calls, so the inflated view and its child fragments are reused
         * when the view is rebuilt.
         */
        private View rootView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_message, container, false);
                RadioGroup titleBar = (RadioGroup) rootView.findViewById(R.id.normal_chat).getParent();
                titleBar.setOnCheckedChangeListener(this);
                // Setting the listener does not fire it, so this call selects the private-chat
                // list at first inflation, whatever the radio group's initial state.
                onCheckedChanged(titleBar, R.id.normal_chat);
            }
            // A view can have only one parent, so the cached view is detached from its old
            // container before it is returned for the new one.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            String tag = String.valueOf(checkedId);
            // There are only two lists: the other tag is whichever of normal_chat and group_chat
            // was not checked.
            String otherTag = String.valueOf(checkedId == R.id.group_chat ? R.id.normal_chat : R.id.group_chat);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
            if (fragment == null) {
                // Any checked id other than group_chat creates the private-chat list, tagged with
                // that id.
                fragment = checkedId == R.id.group_chat ? new GroupMsgFragment() : new PrivateMsgFragment();
                transaction.add(R.id.content_frame, fragment, tag);
            } else {
                transaction.show(fragment);
            }
            Fragment other = getChildFragmentManager().findFragmentByTag(otherTag);
            if (other != null) {
                transaction.hide(other);
            }
            transaction.commitAllowingStateLoss();
        }
    }
}
