/*
 * Shows a paged, pull-to-refresh list of users who liked the current user, with the server's total
 * in the count view. loadData posts to /like/list with uid, resource, get_type ("down" for the
 * first page, "up" for the next) and the server-supplied cursor extra. processResponse merges each
 * page into likeListObj.list and feeds the adapter, and stopLoadData ends the refresh or load-more
 * gesture. A local broadcast receiver reloads on "Message_Action_Be_Like". On "Single_SendLike" it
 * parses an XML reply, and when that reports encounter 1 it opens Contract for that user and sets
 * the matching row's status to 2.
 */
package com.midalia.blquan.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.adapter.LikeListAdapter;
import com.midalia.blquan.model.LikeListObj;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.xmpp.XmppApplication;
import com.midalia.blquan.xmpp.XmppService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class LikeList extends BaseActivity {
    private LocalBroadcastManager manager;
    private InnerReceiver innerReceiver;
    private Gson gson = new Gson();
    /**
     * Paging cursor echoed to the server; it is reset to "" before each reload from the top and
     * replaced by obj.extra after every non-empty page.
     */
    private String extra = "";
    private LikeListAdapter adapter;
    private PullableListView likeListView;
    private PullToRefreshLayout refreshLayout;
    private LikeListObj likeListObj;
    private RequestQueue queue;
    private TextView count;
    /**
     * Set in onCreate and cleared in onDestroy, so other code can read whether this screen is
     * alive.
     */
    public static boolean isRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.like_list);
        // Opening the screen resets this user's "LIKE_NEW_<jid>" preference to "0".
        PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "LIKE", "LIKE_NEW_"+XmppService.getMyJid(), "0");
        queue = Volley.newRequestQueue(this);
        manager = LocalBroadcastManager.getInstance(this);
        likeListObj = new LikeListObj();
        isRunning = true;
        // This dialog is hidden by stopLoadData, by the error paths, or when the adapter is first
        // created.
        Tools.showLoadingDialog(LikeList.this);
        registerReceiver();
        initView();
        loadData("down");
    }

    @Override
    public void onDestroy() {

        if(queue != null) {
            queue.cancelAll(this);
            queue.stop();
        }
        // Nulling these turns late Volley callbacks into no-ops, because stopLoadData checks
        // refreshLayout and processResponse checks count.
        refreshLayout = null;
        likeListView = null;
        adapter = null;
        isRunning = false;
        count = null;

        if(manager != null&&innerReceiver!=null) {
            manager.unregisterReceiver(innerReceiver);
        }
        super.onDestroy();
    }

    private void initView() {
        count = (TextView) findViewById(R.id.count);
        likeListView = (PullableListView)findViewById(R.id.likeListView);
        likeListView.setOnLoadMoreListener(new PullableListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(PullableListView pullableListView) {
                // Load more reuses the current cursor, so the server continues from the last page
                // received.
                loadData("up");
            }
        });
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Clearing the cursor before a "down" load asks the server for the first page
                // again.
                extra = "";
                loadData("down");
            }
        });

        View title_bar = findViewById(R.id.title_bar);
        Tools.setTitleBar(LikeList.this, title_bar, R.drawable.common_icon_back, "被喜欢记录", 0);
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadData(final String get_type) {
        try {
            final Map<String, String> map = new HashMap<String, String>();
            map.put("uid", XmppService.getMyJid());
            map.put("resource", Tools.getResource());
            map.put("get_type", get_type);
            map.put("extra", extra);

            String url = AppConfig.WEB_SERVER_URL + "/like/list";

            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The gesture is ended without finishAll; processResponse then decides
                            // whether load more must be disabled.
                            stopLoadData(get_type, PullToRefreshLayout.SUCCEED, false);
                            processResponse(get_type, response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Tools.hideLoadingDialog();
                            stopLoadData(get_type, PullToRefreshLayout.FAIL, false);
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    // The map is serialized before "data" is added to it, so "data" holds the JSON
                    // of the four other fields, and those fields are also sent as plain form
                    // fields.
                    String data = Uri.encode(gson.toJson(map));
                    map.put("data", data);
                    return map;
                }
            };

            queue.add(postRequest);
        } catch (Exception e) {

            Tools.hideLoadingDialog();
            stopLoadData(get_type, PullToRefreshLayout.FAIL, false);
        }
    }

    private void stopLoadData(String get_type, int result, boolean finishAll) {
        if (refreshLayout != null) {
            // Any get_type other than "down" is treated as a load-more finish.
            if (get_type.equals("down"))
                refreshLayout.refreshFinish(result);
            else
                likeListView.loadmoreFinish();

            if(finishAll) likeListView.finishAll();
            Tools.hideLoadingDialog();
            // With no adapter yet, no rows have been shown, so the count reads "0".
            if(adapter == null) {
                count.setText("0");
            }
        }
    }

    private void processResponse(String get_type, String result) {
        if (count != null) {
            // An empty body or "{}" means there is no more data: the gesture ends successfully and
            // finishAll disables load more.
            if (!TextUtils.isEmpty(result) && !result.equals("{}")) {
                final LikeListObj obj = gson.fromJson(result, LikeListObj.class);
                if (obj.list != null && !obj.list.isEmpty()) {
                    count.setText(String.valueOf(obj.total));
                    extra = obj.extra;
                    if (likeListObj.list == null)
                        likeListObj.list = new ArrayList<>();
                    // "down" replaces the list and "up" appends to it: with 10 rows shown, an "up"
                    // page of 4 rows gives 14 rows.
                    if (get_type.equals("down"))
                        likeListObj.list.clear();

                    for(int i = 0; i < obj.list.size(); i++) {
                        // Rows with a non-zero status get visibility VISIBLE; rows with status 0
                        // keep the value the model already holds.
                        if(obj.list.get(i).status != 0)
                            obj.list.get(i).visibility = View.VISIBLE;
                    }

                    likeListObj.list.addAll(obj.list);

                    if (adapter == null) {
                        Tools.hideLoadingDialog();
                        // The adapter is created from the first non-empty page and shares
                        // likeListObj.list; later pages go through updateData.
                        adapter = new LikeListAdapter(LikeList.this, likeListObj.list);
                        likeListView.setAdapter(adapter);
                    } else {
                        adapter.updateData(likeListObj.list);
                    }
                    // A page of fewer than 10 rows is taken as the last one, so the 4-row page
                    // above also disables further load more.
                    if (obj.list == null || obj.list.size() < 10) likeListView.finishAll();
                } else {
                    // A reply whose list is empty is handled like an empty body: success with load
                    // more disabled.
                    stopLoadData(get_type, PullToRefreshLayout.SUCCEED, true);
                }
            } else {
                stopLoadData(get_type, PullToRefreshLayout.SUCCEED, true);
            }
        }
    }

    private void registerReceiver() {
        innerReceiver = new InnerReceiver();
        // The receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app reach it.
        IntentFilter filter = new IntentFilter("Message_Action_Be_Like");
        filter.addAction("Single_SendLike");
        manager.registerReceiver(innerReceiver, filter);
    }

    private class InnerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A new like reloads from the first page, the paging cursor cleared as in onRefresh.
            if(action.equals("Message_Action_Be_Like")) {
                extra = "";
                loadData("down");
            } else if(action.equals("Single_SendLike")) {
                try {
                    // encounter stays 0 unless the XML carries an encounter tag, so a missing tag
                    // opens nothing.
                    int encounter = 0;

                    XmlPullParser parser = Xml.newPullParser();
                    // A failure here is only logged; any exception raised later while parsing is
                    // swallowed by the outer catch, which leaves the screen unchanged.
                    try {
                        String result = intent.getStringExtra("result");
                        ByteArrayInputStream in = new ByteArrayInputStream(result.getBytes("UTF-8"));
                        parser.setInput(in, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int event = parser.getEventType();
                    String toUid = "";
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String name = parser.getName();
                                // Non-numeric encounter text throws NumberFormatException into the
                                // outer catch. toUid concatenates the text of every toUid tag, so
                                // tags "12" and "34" give "1234".
                                if (name.equals("encounter"))
                                    encounter = Integer.parseInt(parser.nextText());
                                else if(name.equals("toUid"))
                                    toUid += parser.nextText();
                                break;

                            default:
                                break;
                        }

                        event = parser.next();
                    }

                    if(encounter == 1) {
                        // Contract is started with toUid as the "jid" extra before the list row is
                        // updated.
                        Intent contractIntent = new Intent(LikeList.this, Contract.class);
                        contractIntent.putExtra("jid", toUid);
                        startActivity(contractIntent);
                        if(likeListObj != null && likeListObj.list.size() > 0) {
                            for(int i = 0; i < likeListObj.list.size(); i++) {
                                // Each row's uid is compared as text with toUid; the first match
                                // gets status 2 and the adapter is refreshed.
                                if(toUid.equals(String.valueOf(likeListObj.list.get(i).uid))) {
                                    likeListObj.list.get(i).status = 2;
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
