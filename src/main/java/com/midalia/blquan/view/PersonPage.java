/*
 * Shows one user's profile as two swipeable pages, an info page and a posts list, kept in step
 * with a tab bar, with back, share, a report menu and a chat button. The user is the "jid" extra
 * or the signed-in user, and the "from" extra together with the single stored "LastViewUid"
 * decides whether chat opens directly or first shows an UnlockChatDialog. The activity is also the
 * HttpListener whose onSuccess reads a LoveLockResponse; on a success code it stores the uid,
 * relabels the button and opens chat. Share and chat go through infoFragment, which the pager
 * adapter fills in when it creates or restores page 0.
 */
package com.midalia.blquan.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.fragment.BbsFragment;
import com.midalia.blquan.fragment.MainFragment;
import com.midalia.blquan.fragment.PersonInfoFragment;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.response.LoveLockResponse;
import com.midalia.blquan.listener.SimplePageChangeListener;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.util.UmSocialShareHelper;
import com.midalia.blquan.widget.ReportDialog;
import com.midalia.blquan.widget.TabGroup;
import com.midalia.blquan.widget.UnlockChatDialog;
import com.midalia.blquan.xmpp.XmppService;

/**
 * 个人主页
 */
public class PersonPage extends BaseActivity implements View.OnClickListener, HttpListener, TabGroup.OnTabSelectionChanged{

    public static final String NO_BOTTOM = "no bottom";
    /**
     * Must match the two positions getItem builds; any other count would hand the pager a null
     * fragment.
     */
    private final int fragmentCount  = 2;
    private View backView, moreView, shareView;
    private TextView chatView;
    private View bottomView;
    private TabGroup tabGroup;
    private ViewPager mainPager;
    /**
     * currentTab starts at 0 and changes only in the pager's onPageSelected, so it tracks the
     * shown page, not the tab bar.
     */
    private int fromWhere, currentTab;
    private PersonInfoFragment infoFragment;
    private boolean isHideBottom;
    /**
     * Set at most once, to the first primary page implementing the interface; stays null until
     * then.
     */
    private MainFragment.OnCurrentTabClickListener listener;
    private String uid = "";

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // A missing "jid" extra opens the user's own page.
        uid += getIntent().getStringExtra("jid") == null ? XmppService.getMyJid() : getIntent().getStringExtra("jid");
        fromWhere = getIntent().getIntExtra("from", 0);
        isHideBottom = getIntent().getBooleanExtra(NO_BOTTOM, false);
        setContentView(R.layout.activity_main_person_page);
        findViews();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        backView = null;
        moreView = null;
        shareView = null;
        chatView = null;
        bottomView = null;
        tabGroup = null;
        mainPager = null;
        infoFragment = null;
        listener = null;
        super.onDestroy();
    }

    private void findViews() {
        backView = findViewById(R.id.back);
        moreView = findViewById(R.id.more);
        shareView = findViewById(R.id.share);
        chatView = (TextView) findViewById(R.id.chat);
        bottomView = findViewById(R.id.bottom);
        tabGroup = (TabGroup) findViewById(R.id.tab_group);
        mainPager = (ViewPager) findViewById(R.id.main_pager);
        mainPager.setAdapter(new InnerFragmentAdapter(getSupportFragmentManager()));
        // Only fromWhere 0 can need unlocking: the button reads "索要联系" unless this uid is the one
        // stored as LastViewUid. That key holds a single uid, so unlocking another user replaces
        // it.
        if (fromWhere == 0) {
            String lastUid = PreferenceUtils.getPrefString(this, "LastViewUid", "");
            if (lastUid.equals(uid)) {
                chatView.setText("聊天");
            } else {
                chatView.setText("索要联系");
            }
        } else {
            chatView.setText("聊天");
        }

        // On the user's own page chat is disabled and greyed, so onClick never reaches the chat
        // case here.
        if (uid.equals(XmppService.getMyJid())) {
            chatView.setEnabled(false);
            chatView.setTextColor(getResources().getColor(R.color.gray_h));
        }

        // A true NO_BOTTOM extra removes the bottom bar, and the chat button in it, from layout.
        if (isHideBottom)
            bottomView.setVisibility(View.GONE);
    }

    private void setListeners() {
        backView.setOnClickListener(this);
        moreView.setOnClickListener(this);
        // Registering the context-menu listener lets v.showContextMenu in onClick open menu_more
        // for this view.
        moreView.setOnCreateContextMenuListener(this);
        shareView.setOnClickListener(this);
        chatView.setOnClickListener(this);
        tabGroup.setTabSelectionListener(this);
        // Swipes record the new position and move the tab bar to it, keeping both in step.
        mainPager.setOnPageChangeListener(new SimplePageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentTab = position;
                tabGroup.setCurrentTab(position);
            }
        });
    }

    @Override
    public void onTabSelectionChanged(int id) {
        // currentTabClick runs only when the recorded pager position equals the tab bar's current
        // tab and a listener was captured.
        if (currentTab == tabGroup.getCurrentTab() && listener != null) {
            listener.currentTabClick();
        }
        switch (id){
            // Each tab id maps to one pager position with a smooth scroll; unknown ids change
            // nothing.
            case R.id.information:
                mainPager.setCurrentItem(0, true);
                break;
            case R.id.dynamic:
                mainPager.setCurrentItem(1, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.menu_more, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.report:
                // Reports the profile's uid under the USER category; other menu items fall through
                // to the superclass.
                ReportDialog reportDialog = new ReportDialog(this, uid, ReportDialog.ReportCat.USER);
                reportDialog.show();
                break;
            default:break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also passed to UmSocialShareHelper, after the base class
        // handles it.
        UmSocialShareHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.share:
                // infoFragment is null until the adapter has created or restored page 0.
                infoFragment.showShareBoard();
                break;
            case R.id.more:
                v.showContextMenu();
                break;
            case R.id.chat:
                // Reread at click time because a successful unlock in onSuccess may have changed
                // it since findViews.
                String lastUid = PreferenceUtils.getPrefString(this, "LastViewUid", "");
                if (fromWhere == 0 && !lastUid.equals(uid)) {
                    UnlockChatDialog unlockChatDialog = new UnlockChatDialog(this, this, uid);
                    unlockChatDialog.show();
                } else {
                    infoFragment.goToChat();
                }
                break;
            default:break;
        }
    }

    @Override
    public void onSuccess(Object data) {
        // A null result is ignored; a non-success code only shows the server's msg and leaves the
        // button as it was.
        if (data != null) {
            LoveLockResponse response = (LoveLockResponse) data;
            if (response.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
                PreferenceUtils.setPrefString(this, "LastViewUid", uid);
                chatView.setText("聊天");
                infoFragment.goToChat();
            } else {
                Tools.showMessage(this, response.msg);
            }
        }
    }

    @Override
    public void onFail(VolleyError error) {
        Tools.showMessage(this, "网络不给力，解锁失败");
    }

    private class InnerFragmentAdapter extends FragmentPagerAdapter{

        public InnerFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The null check keeps the first capture; later primary pages never replace it.
            if (object instanceof MainFragment.OnCurrentTabClickListener
                    && listener == null)
                listener = (MainFragment.OnCurrentTabClickListener) object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page the fragment manager restored (e.g. after a rotation) comes back here
            // without getItem, so infoFragment is taken from here too.
            Object fragment = super.instantiateItem(container, position);
            // Only position 0 is the info page, so only it is cast and kept.
            if (position == 0)
                infoFragment = (PersonInfoFragment) fragment;
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the profile info page, which instantiateItem also keeps in
            // infoFragment for the share and chat actions. Position 1 is the user's posts list.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    // A fresh page also replaces infoFragment here, before instantiateItem stores
                    // the same object again.
                    infoFragment = new PersonInfoFragment();
                    fragment = infoFragment;
                    break;
                case 1:
                    fragment = new BbsFragment();
                    // The posts page gets its title hidden and bbs_person and order_type set to 1;
                    // how they are read is up to BbsFragment.
                    Bundle args = new Bundle();
                    args.putBoolean("hide_title", true);
                    args.putInt("bbs_person", 1);
                    args.putInt("order_type", 1);
                    fragment.setArguments(args);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return fragmentCount;
        }
    }
}
