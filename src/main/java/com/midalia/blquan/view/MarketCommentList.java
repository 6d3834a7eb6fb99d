/*
 * Lists the comments on one market item, whose id comes from the marketId extra, in a
 * pull-to-refresh list with a QuickCommentFragment below it for writing comments and replies.
 * loadData sends a GET to the comment list API: a pull-down (ACTION_DOWN) clears extra and
 * replaces the list, while load-more (ACTION_UP) sends the extra token from the previous answer
 * and appends. processResponse swaps between a no-data adapter and a MarketCommentAdapter sharing
 * the data list. onItemClick and touches on the list switch the comment fragment between replying
 * to one comment and commenting on the item itself.
 */
package com.midalia.blquan.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.adapter.MarketCommentAdapter;
import com.midalia.blquan.adapter.NoDataAdapter;
import com.midalia.blquan.listener.OnItemClickListener;
import com.midalia.blquan.model.MarketComment;
import com.midalia.blquan.model.MarketCommentItem;
import com.midalia.blquan.model.bbs.User;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.widget.QuickCommentFragment;
import com.midalia.blquan.xmpp.XmppService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MarketCommentList extends BaseActivity implements OnItemClickListener, QuickCommentFragment.OnCommentListener {

    private RequestQueue queue;
    private PullToRefreshLayout refreshLayout;
    private PullableListView listView;
    private MarketCommentAdapter adapter;
    private User user = new User();
    /**
     * Passed to MarketCommentAdapter by reference; processResponse clears or extends this same
     * list and then calls updateData.
     */
    private ArrayList<MarketCommentItem> data = new ArrayList<>();
    private int marketId;
    /**
     * Paging token returned by the server with each answer; it is empty at start and before every
     * pull-down or post-comment reload, and load-more sends the last value received.
     */
    private String extra = "";
    private QuickCommentFragment quickFragment;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.market_comment);
        quickFragment = new QuickCommentFragment();
        quickFragment.setMarket(true);
        quickFragment.setOnCommentListener(this);
        queue = Volley.newRequestQueue(this);
        marketId = getIntent().getIntExtra("marketId", 0);
        gson = new Gson();
        Tools.showLoadingDialog(this);
        initView();
        loadData(ACTION_DOWN);
    }

    @Override
    protected void onResume() {
        // Each resume points the comment box back at the item itself (comment id 0, reply uid 0,
        // empty name), dropping any reply target chosen earlier.
        if (quickFragment != null) {
            quickFragment.setMarketParams(marketId, 0, 0, "", 0);
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        quickFragment = null;
        refreshLayout = null;
        listView = null;
        user = null;
        adapter = null;
        data = null;
        queue = null;
        gson = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Turns a tapped comment into a reply target: anonymous comments use a fixed anonymous
        // name, and a missing user or uid gives reply uid 0. A uid string that is not a whole
        // number makes parseInt throw.
        MarketCommentItem item = data.get(position);
        User user = item.user;
        if (user == null) {
            user = new User();
        }
        resetQuickComment();
        String userName;
        if (item.is_anonymity == 1) {
            userName = "匿名用户";
        } else {
            userName = user.getName();
        }
        int replyUid = user.getUid() == null ? 0 : Integer.parseInt(user.getUid());
        quickFragment.setMarketParams(item.marketId, item.comment_id, replyUid, userName, item.is_anonymity);
    }

    @Override
    public void onFirst() {

    }

    @Override
    public void onSuccess() {
        // After the fragment reports a posted comment, the list reloads from the first page.
        extra = "";
        loadData(ACTION_DOWN);
    }

    @Override
    public void onFail() {

    }

    private void initView() {
        View titleBar = findViewById(R.id.title_bar);
        Tools.setTitleBar(this, titleBar, R.drawable.common_icon_back, getIntent().getStringExtra("title"), 0);
        titleBar.findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.hideKeyboard(MarketCommentList.this);
                finish();
            }
        });

        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                extra = "";
                loadData(ACTION_DOWN);
            }
        });
        listView = (PullableListView) findViewById(R.id.list_view);
        listView.setOnScrollListener(new PauseOnScrollListener(false, true));
        listView.setOnLoadMoreListener(new PullableListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(PullableListView pullableListView) {
                loadData(ACTION_UP);
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The box returns to the item only while nothing is typed, so an unfinished reply
                // keeps its target; the keyboard and emoji panel close either way, and returning
                // false lets the list still scroll.
                if (!quickFragment.hasInputComment()) {
                    resetQuickComment();
                    quickFragment.setMarketParams(marketId, 0, 0, "", 0);
                }
                Tools.hideKeyboard(MarketCommentList.this);
                quickFragment.hideEmoji();
                return false;
            }
        });
        resetQuickComment();
    }

    /**
     * Adds the fragment under the tag quick_comment the first time, reattaches it if it was
     * detached, and otherwise leaves it as it is.
     */
    private void resetQuickComment() {
        String tag = "quick_comment";
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.comment_frame, quickFragment, tag)
                    .commit();
        } else if (fragment.isDetached()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .attach(fragment)
                    .commit();
        }
    }

    /**
     * Ends the progress UI of the matching gesture; status goes to refreshFinish (0 after a
     * response, 1 after a failure) and is not used for load-more.
     */
    private void stopLoadData(String get_type, int status) {
        Tools.hideLoadingDialog();
        if (get_type.equals(ACTION_DOWN)) {
            if (refreshLayout != null) {
                refreshLayout.refreshFinish(status);
            }
        } else {
            if (listView != null) {
                listView.loadmoreFinish();
            }
        }
    }

    private void loadData(final String get_type) {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("uid", XmppService.getMyJid());
            map.put("resource", Tools.getResource());
            map.put("marketId", String.valueOf(marketId));
            map.put("get_type", get_type);
            map.put("extra", extra);
            // The parameters are appended as a query string by parseGetParam; an exception while
            // building the request is reported the same way as a failed request.
            String url = AppConfig.API_SERVER_URL + "/market/comment/list" + Tools.parseGetParam(map);
            StringRequest request = new StringRequest(Request.Method.GET, url
                    , new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Progress stops before the body is parsed.
                    stopLoadData(get_type, 0);
                    processResponse(get_type, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Tools.showMessage(MarketCommentList.this, R.string.sys_error);
                    stopLoadData(get_type, 1);
                }
            });
            queue.add(request);
        } catch (Exception e) {
            Tools.showMessage(MarketCommentList.this, R.string.sys_error);
            stopLoadData(get_type, 1);
        }
    }

    private void processResponse(String get_type, String response) {
        // onDestroy nulls the list and its data: an answer after the screen closed is dropped.
        if (listView == null) {
            return;
        }
        MarketComment obj = gson.fromJson(response, MarketComment.class);
        extra = obj.extra;
        if (obj.list == null) {
            obj.list = new ArrayList<>();
        }
        if (get_type.equals(ACTION_DOWN)) {
            // Only a pull-down answer clears the list; a load-more answer is appended to what is
            // already shown.
            data.clear();
        }
        data.addAll(obj.list);
        if (data.isEmpty()) {
            Tools.hideLoadingDialog();
            NoDataAdapter noDataAdapter = new NoDataAdapter(this);
            noDataAdapter.setText("暂无评论，评论是一种支持");
            listView.setAdapter(noDataAdapter);
            // The next page that has comments puts a new comment adapter back.
            adapter = null;
        } else {
            // The first non-empty result creates the adapter and hides the dialog; later results
            // reuse it through updateData with the same list.
            if (adapter == null) {
                Tools.hideLoadingDialog();
                adapter = new MarketCommentAdapter(this, data);
                adapter.setReplyClickListener(this);
                listView.setAdapter(adapter);
            } else {
                adapter.updateData(data);
            }
        }
        // A batch of fewer than 10 items, including an empty one, calls finishAll; a batch of
        // exactly 10 leaves load-more active. obj.list cannot be null here after the fallback
        // above.
        if (obj.list != null && obj.list.size() < 10) {
            listView.finishAll();
        }
    }
}
