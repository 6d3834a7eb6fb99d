/*
 * Shows a market item's page in a BrowserFragment built from this activity's extras, with share,
 * comment and chat buttons below it. Share opens for everyone, while comment and chat first
 * require Tools.checkUserState and otherwise send the user to PersonPageEdit. Comment opens
 * MarketCommentList and chat opens Chat with the uid extra. A local receiver for
 * Market_Comment_Success raises the shown comment count when the broadcast's marketId matches this
 * page's, and onDestroy unregisters it.
 */
package com.midalia.blquan.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.browser.BrowserFragment;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.widget.ShareInviteDialog;
import com.midalia.blquan.xmpp.XmppService;

/**
 * 活动详情页
 */
public class MarketDetail extends BaseActivity implements View.OnClickListener {
    private Intent intent;
    private LocalBroadcastManager manager;
    private InnerReceiver innerReceiver;
    /**
     * Starts from the commentCount extra and is only raised locally by InnerReceiver, one per
     * matching broadcast.
     */
    private int commentCount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.market_detail);
        intent = getIntent();
        manager = LocalBroadcastManager.getInstance(this);
        registerReceiver();
        initView();
    }

    @Override
    public void onDestroy() {
        if (manager != null && innerReceiver != null) {
            manager.unregisterReceiver(innerReceiver);
            innerReceiver = null;
        }
        super.onDestroy();
    }

    private void initView() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        BrowserFragment browserFragment = new BrowserFragment();
        browserFragment.setArguments(getIntent().getExtras());
        // commitAllowingStateLoss lets the transaction run even if the activity state has already
        // been saved.
        fragmentManager.beginTransaction().replace(R.id.market_list, browserFragment,"browserTag").commitAllowingStateLoss();
        FrameLayout share = (FrameLayout) findViewById(R.id.share);
        share.setOnClickListener(this);
        FrameLayout comment = (FrameLayout) findViewById(R.id.comment);
        comment.setOnClickListener(this);
        FrameLayout chat = (FrameLayout) findViewById(R.id.chat);
        chat.setOnClickListener(this);
        commentCount = intent.getIntExtra("commentCount", 0);
        // With a count of 0 the comment_count text is left as the layout sets it until the first
        // matching broadcast writes it.
        if (commentCount > 0) {
            TextView comment_count = (TextView) findViewById(R.id.comment_count);
            share.setOnClickListener(this);
            comment_count.setText(String.valueOf(commentCount));
        }
    }

    @Override
    public void onClick(View v) {

        // Share skips the profile check; only comment and chat need a completed profile.
        if(v.getId()!=R.id.share){
            boolean checkUserState = Tools.checkUserState(this);
            if (checkUserState == false) {
                Tools.showMessage(this, "请先完善一下您的个人资料吧~");
                Intent intent =new Intent(this,PersonPageEdit.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                return;
            }
        }

        switch (v.getId()) {
            case R.id.share:
                share();
                break;
            case R.id.chat:
                chat();
                break;
            case R.id.comment:
                comment();
                break;
        }
    }

    private void share() {
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String image = intent.getStringExtra("image");
        String url = intent.getStringExtra("url");
        ShareInviteDialog dialog = new ShareInviteDialog(this, true);
        dialog.setParams(title, image, content, url, false);
        dialog.show();
    }

    private void comment() {
        Intent comment_intent = new Intent(this, MarketCommentList.class);
        comment_intent.putExtra("marketId", intent.getIntExtra("marketId", 0));
        comment_intent.putExtra("title", intent.getStringExtra("title"));
        startActivity(comment_intent);
    }

    private void chat() {
        String uid = intent.getStringExtra("uid");
        // The uid extra must be present, since equals is called on it; matching the own jid blocks
        // a chat with oneself.
        if (uid.equals(XmppService.getMyJid())) {
            Tools.showMessage(this, "不能跟自己进行聊天");
        } else {
            Intent chat_intent = new Intent(this, Chat.class);
            chat_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            chat_intent.putExtra("friendJid", uid);
            chat_intent.putExtra("nickname", intent.getStringExtra("nickname"));
            chat_intent.putExtra("chatType", 0);
            startActivity(chat_intent);
        }
    }

    private void registerReceiver() {
        innerReceiver = new InnerReceiver();
        IntentFilter filter = new IntentFilter("Market_Comment_Success");
        manager.registerReceiver(innerReceiver, filter);
    }

    private class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "Market_Comment_Success":
                    int marketId = intent.getIntExtra("marketId", 0);
                    // The page's marketId is read from the activity's intent, because the intent
                    // parameter here is the broadcast.
                    final int currentId = getIntent().getIntExtra("marketId", 0);
                    if (marketId == currentId) {
                        TextView comment_count = (TextView) findViewById(R.id.comment_count);
                        commentCount++;
                        comment_count.setText(String.valueOf(commentCount));
                    }
                    break;
            }
        }
    }
}
