/*
 * Shows a pull-to-refresh list of market entries fetched from "/market/list" with Volley and
 * parsed by Gson into a Market. A pull down reloads from the start, and loading more requests the
 * next page using the extra value from the last response. Both go through loadData() and then
 * processResponse(), which merges items into marketList and refreshes the adapter, while
 * stopLoadData() ends the matching pull gesture. The title bar button opens the join form, or the
 * profile editor when the profile is incomplete, and tapping an item opens MarketDetail. A local
 * broadcast receiver, registered in onCreate and removed in onDestroy, raises an item's comment
 * count when a comment succeeds.
 */
package com.midalia.blquan.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.adapter.MarketListAdapter;
import com.midalia.blquan.model.Market;
import com.midalia.blquan.model.MarketItem;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.xmpp.XmppService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MarketList extends BaseActivity {
    private PullToRefreshLayout refreshLayout;
    private PullableListView listView;
    /**
     * Continuation value for paging: sent with each request, replaced by each non-empty response's
     * extra, and reset to empty on pull-down.
     */
    private String extra = "";
    private InnerReceiver innerReceiver;
    private LocalBroadcastManager manager;
    private RequestQueue queue;
    private MarketListAdapter adapter;
    private Gson gson;
    /**
     * Accumulated items shown by the adapter; its list is created on the first response with items
     * if it is still null.
     */
    private Market marketList = new Market();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market);
        queue = Volley.newRequestQueue(this);
        manager = LocalBroadcastManager.getInstance(this);
        gson = new Gson();
        initView();
        registerReceiver();

        // The first load runs as a pull-down behind a loading dialog, which processResponse() or
        // the error path closes.
        Tools.showLoadingDialog(MarketList.this);
        loadData(ACTION_DOWN);
	}	

	@Override
	public void onDestroy() {
		// The null checks cover a receiver that was never registered or has already been removed.
		if (manager != null && innerReceiver != null) {
			manager.unregisterReceiver(innerReceiver);
			innerReceiver = null;
		}
		super.onDestroy();
	}

	private void initView() {
        View titleView = findViewById(R.id.title_bar);
        Tools.setTitleBar(this, titleView, R.drawable.common_icon_back, getResources().getString(R.string.market_center), 0, "", "报名");
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.title_bar_operate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An incomplete profile sends the user to PersonPageEdit, bringing an existing
                // instance forward through REORDER_TO_FRONT, instead of the join form.
                boolean userComplete = Tools.checkUserState(getApplication());
                if (!userComplete) {
                    Tools.showMessage(MarketList.this, "报名前，请先完善一下您的个人资料吧~");
                    Intent intent = new Intent(MarketList.this, PersonPageEdit.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    return;
                } else {
                    Intent intent = new Intent(MarketList.this, MarketJoin.class);
                    startActivity(intent);
                }
            }
        });

		listView = (PullableListView) findViewById(R.id.list_view);

		//上拉更多
        listView.setOnLoadMoreListener(new PullableListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(PullableListView pullableListView) {
                loadData(ACTION_UP);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The clicked position indexes marketList.list directly; a null entry is ignored.
                MarketItem m = marketList.list.get(position);
                if (m == null)
                    return;

                // Item fields travel as extras; uid is sent as a String and a null nickname as an
                // empty string.
                Intent intent = new Intent(MarketList.this, MarketDetail.class);
                intent.putExtra("marketId", m.marketId);
                intent.putExtra("url", m.site);
                intent.putExtra("title", m.title);
                intent.putExtra("content", m.desc);
                intent.putExtra("image", m.img);
                intent.putExtra("uid", String.valueOf(m.uid));
                intent.putExtra("nickname", m.nickname == null ? "" : m.nickname);
                intent.putExtra("commentCount", m.commentCount);
                startActivity(intent);
            }
        });


        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // 下拉刷新操作
                extra = "";
                loadData(ACTION_DOWN);
            }
        });
    }

    /**
     * Builds a GET URL from uid, resource, getType and extra and queues it. A response goes to
     * processResponse(), while a network error or any exception while building the request hides
     * the loading dialog and ends the gesture with status 1 and no finish-all.
     */
    private void loadData(final String getType) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("uid", XmppService.getMyJid());
            params.put("resource", Tools.getResource());
            params.put("getType", getType);
            params.put("extra", extra);
            String url = AppConfig.API_SERVER_URL + "/market/list" + Tools.parseGetParam(params);

            StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        processResponse(getType, response);
                    }
                },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Tools.hideLoadingDialog();
                            stopLoadData(getType, 1, false);
                        }
                    }
            );
            queue.add(request);
        } catch (Exception ex) {
            Tools.hideLoadingDialog();
            stopLoadData(getType, 1, false);
        }
    }

    /**
     * Ends the gesture matching get_type: refreshFinish(status) for a pull-down, loadmoreFinish()
     * otherwise. Callers pass 0 on success and 1 on failure, and set isFinishAll to also call
     * finishAll() when no more data is expected. Nothing happens before initView() has set
     * refreshLayout.
     */
    private void stopLoadData(String get_type, int status, boolean isFinishAll) {
        if (refreshLayout != null) {
            if (get_type.equals(ACTION_DOWN)) {
                refreshLayout.refreshFinish(status);
            } else {
                listView.loadmoreFinish();
            }
            if (isFinishAll) {
                listView.finishAll();
            }
        }
    }

    /**
     * Handles three cases: an unparsable or empty body, a parsed page with no items, and a page
     * with items.
     */
    private void processResponse(String get_type, String response) {
        Market temp;
        try {
            temp = gson.fromJson(response, Market.class);
        } catch (JsonSyntaxException e) {
            temp = null;
        }
        // An empty body or a page that is not JSON ends the load as a failed request does.
        if (temp == null) {
            Tools.hideLoadingDialog();
            stopLoadData(get_type, 1, false);
        } else if (temp.list == null || temp.list.isEmpty()) {
            Tools.hideLoadingDialog();
            stopLoadData(get_type, 0, true);
            // An empty first page empties the list.
            if (get_type.equals(ACTION_DOWN) && adapter != null) {
                marketList.list.clear();
                adapter.updateData(marketList.list);
            }
        } else {
            // The code only decides how the gesture ends: NO_MORE_DATA stops further loading,
            // SUCCESS ends normally, and any other code ends with status 1. In all three cases the
            // page's items are still added below.
            if (temp.code.equals(SysConstants.SYS_RESPONSE_NO_MORE_DATA)) {
                stopLoadData(get_type, 0, true);
            } else if (temp.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
                stopLoadData(get_type, 0, false);
            } else {
                stopLoadData(get_type, 1, false);
            }
            extra = temp.extra;

            if (marketList.list == null) {
                marketList.list = new ArrayList<>();
            }
            // A pull-down replaces the current items, while load-more appends after them.
            if (get_type.equals(ACTION_DOWN)) {
                marketList.list.clear();
            }
            marketList.list.addAll(temp.list);

            // The adapter is made on the first page with items, which is also where the initial
            // loading dialog closes; later pages only pass the list to updateData().
            if (adapter == null) {
                Tools.hideLoadingDialog();
                adapter = new MarketListAdapter(MarketList.this, marketList.list);
                listView.setAdapter(adapter);
            } else {
                adapter.updateData(marketList.list);
            }
        }
    }

    /**
     * 注册动态广播
     */
    private void registerReceiver() {
        innerReceiver = new InnerReceiver();
        // Listens only for the "Market_Comment_Success" local broadcast.
        IntentFilter intentFilter = new IntentFilter("Market_Comment_Success");
        manager.registerReceiver(innerReceiver, intentFilter);
    }

    /**
     * 广播接收器
     */
    private class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "Market_Comment_Success":
                    // marketId defaults to 0 when the extra is absent. The first item with a
                    // matching id gets its commentCount raised by one and the list is redrawn, and
                    // the search stops there.
                    int marketId = intent.getIntExtra("marketId", 0);
                    if (marketList != null && marketList.list != null && marketList.list.size() > 0) {
                        for (int i = 0; i < marketList.list.size(); i++) {
                            if (marketList.list.get(i).marketId == marketId) {
                                marketList.list.get(i).commentCount = marketList.list.get(i).commentCount + 1;
                                if (adapter != null) {
                                    adapter.updateData(marketList.list);
                                }
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    }
}
