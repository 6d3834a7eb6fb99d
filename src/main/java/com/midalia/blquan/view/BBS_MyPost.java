/*
 * Loads two paged lists from the forum server with Volley: the user's own posts from
 * /bbs/user/myPosts and the replies from /bbs/user/myReply. It also deletes single rows through a
 * dialog. loadData builds a GET request whose path and paging cursor both come from data_type, and
 * it captures that value. stopLoadData and processResponse then use the captured value to route
 * the answer to that tab's spinner, list and adapter. Each tab keeps the server's extra string as
 * the cursor for its next "up" page and clears it before a "down" refresh. A delete records the
 * row and tab, and onSuccess removes that row when the dialog reports the result.
 */
package com.midalia.blquan.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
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
import com.midalia.blquan.adapter.MyPostAdapter;
import com.midalia.blquan.adapter.MyReplyAdapter;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.listener.OnItemClickListener;
import com.midalia.blquan.model.bbs.Bbs;
import com.midalia.blquan.model.bbs.MyBbs;
import com.midalia.blquan.model.bbs.User;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.AppToast;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.widget.DeleteBbsDialog;
import com.midalia.blquan.xmpp.XmppService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 我的主题
 */
public class BBS_MyPost extends BaseActivity implements
		AdapterView.OnItemClickListener, OnItemClickListener,HttpListener{
	/**
	 * Screen with two tabs, my posts and replies to me. data_type picks the tab that a request
	 * and a delete apply to; their answers go back to that tab.
	 */
	private PullToRefreshLayout postLayout, replyLayout;
	private PullableListView postListView, replyListView;
	private RadioButton rbtn_my_post;

	/**
	 * Replaced by the user object of each parsed answer and passed to whichever adapter is built
	 * or updated.
	 */
	private User user = new User();
	private MyPostAdapter myPostAdapter;
	private MyReplyAdapter myReplyAdapter;
	/**
	 * Each adapter is built over one of these lists; a "down" answer clears its list and an "up"
	 * answer appends to it.
	 */
	private ArrayList<Bbs> myPostData = new ArrayList<Bbs>();
	private ArrayList<Bbs> myReplyData = new ArrayList<Bbs>();
	// 分开请求
	private String postExtra = "";
	/**
	 * Paging cursors, one per tab. Each holds the extra value from the last answer for that tab
	 * and is sent back with the next request; an empty string asks for the first page.
	 */
	private String replyExtra = "";
	private RequestQueue queue;
	private Gson gson;
	/**
	 * The tab that the next request and a delete go to. A response goes to the tab its request was
	 * sent for.
	 */
	private int data_type = 0; // 0表示分页请求我的主题 1表示分页请求对我的回复
	/**
	 * Only isFirstLoadPost decides when the post adapter is built. The reply side checks
	 * myReplyAdapter for null, and isFirstLoadReply only makes switchTab start the reply load
	 * once.
	 */
	private boolean isFirstLoadPost = true;
	private boolean isFirstLoadReply = true;
	/**
	 * Set when the delete dialog opens and read in onSuccess, so a later tab switch does not
	 * change which list loses the row.
	 */
	private int deletePosition;
	private int deleteType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_my_post);
		queue = Volley.newRequestQueue(BBS_MyPost.this);
		gson = new Gson();
		// The first load goes to the tab this value names, default 0.
		data_type = getIntent().getIntExtra("data_type", 0);
		// The views must exist before the first load, because stopLoadData and processResponse
		// write to them.
		initView();
		firstLoadData();
	}

	@Override
	public void onDestroy() {
		// 解除绑定，回收资源
		postLayout = null;
		replyLayout = null;
		postListView = null;
		replyListView = null;
		rbtn_my_post = null;
		user = null;
		myPostAdapter = null;
		myReplyAdapter = null;
		myPostData = null;
		myReplyData = null;
		queue = null;
		gson = null;
		super.onDestroy();
	}

	// 初始化控件
	private void initView() {
		rbtn_my_post = (RadioButton) findViewById(R.id.rbtn_my_post);
		// Checked shows the posts tab and unchecked shows the replies tab, so a single radio
		// button drives both states.
		rbtn_my_post.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				switchTab(isChecked);
			}
		});
		TextView back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		postLayout = (PullToRefreshLayout) findViewById(R.id.postLayout);
		postLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// data_type is set first so loadData picks the posts URL and cursor. Clearing
				// postExtra makes the refresh start from the first page.
				data_type = 0;
				postExtra = "";
				loadData("down");
			}
		});
		postListView = (PullableListView) findViewById(R.id.postListView);
		postListView.setOnItemClickListener(this);
		postListView.setOnLoadMoreListener(new PullableListView.OnLoadMoreListener() {
			public void onLoadMore(PullableListView pullableListView) {
				// postExtra is kept here, so the next page continues after the last one received.
				data_type = 0;
				loadData("up");
			}
		});
		replyLayout = (PullToRefreshLayout) findViewById(R.id.replyLayout);
		replyLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				data_type = 1;
				replyExtra = "";
				loadData("down");
			}
		});
		replyListView = (PullableListView) findViewById(R.id.replyListView);
		replyListView.setOnItemClickListener(this);
		replyListView.setOnLoadMoreListener(new PullableListView.OnLoadMoreListener() {
			public void onLoadMore(PullableListView pullableListView) {
				data_type = 1;
				loadData("up");
			}
		});
	}
	
	private void switchTab(boolean isPost){
		if(isPost){
			data_type = 0;
			postLayout.setVisibility(View.VISIBLE);
			replyLayout.setVisibility(View.GONE);
		}else{
			data_type = 1;
			postLayout.setVisibility(View.GONE);
			replyLayout.setVisibility(View.VISIBLE);
			// Only the first switch to replies starts a load with the loading dialog; later
			// switches show the list already held.
			if(isFirstLoadReply){
				firstLoadData();
				isFirstLoadReply = false;
			}
		}
		
	}

	/**
	 * 加载数据，下载最新的数据，用户的第一次进入
	 */
	private void firstLoadData() {
		Tools.showLoadingDialog(BBS_MyPost.this);
		loadData("down");
	}

	/**
	 * 
	 * @Title: loadData
	 * @Description: 分段请求加载数据，包括上拉加载更多，和下拉刷新
	 * @param get_type
	 *            为字符串"up"表示上拉，"down"表示下拉
	 */
	private void loadData(final String get_type) {
		// Captured so the callbacks update the tab this request was built for, even if a tab
		// switch changes data_type before the answer arrives.
		final int type = data_type;
		try {
			// 请求参数
			Map<String, String> map = new HashMap<String, String>();
			map.put("uid", XmppService.getMyJid());
			map.put("resource", Tools.getResource());
			map.put("get_type", get_type);
			map.put("extra", data_type == 0 ? postExtra : replyExtra);
			// getUrl also reads data_type now, so the path and the extra cursor always belong to
			// the same tab.
			String url = getUrl() + Tools.parseGetParam(map);
			StringRequest postRequest = new StringRequest(Request.Method.GET, url,
					new Response.Listener<String>() {
						public void onResponse(String response) {
							// The spinner is stopped before parsing, so it ends even when
							// processResponse returns early.
							stopLoadData(type, get_type, PullToRefreshLayout.SUCCEED, false);
							processResponse(type, get_type, response);
						}
					}, new Response.ErrorListener() {
						public void onErrorResponse(VolleyError error) {
							Tools.showMessage(BBS_MyPost.this, R.string.sys_error);
							Tools.hideLoadingDialog();
							stopLoadData(type, get_type, PullToRefreshLayout.FAIL, false);
						}
					});
			queue.add(postRequest);
		} catch (Exception e) {
			Tools.hideLoadingDialog();
			stopLoadData(type, get_type, PullToRefreshLayout.FAIL, false);
		}
	}

	/**
	 * 停止下拉刷新动画和上拉刷新动画
	 */
	private void stopLoadData(int type, String get_type, int status,boolean isFinishAll) {
		// onDestroy nulls all the views together, so this one check guards every view used below.
		if (postLayout != null) {
			if (type == 0) {
				if (get_type.equals("down")) {
					postLayout.refreshFinish(status);
				} else {
					postListView.loadmoreFinish();
				}
				// isFinishAll marks the list as having no further pages, so load-more stops being
				// offered.
				if(isFinishAll){
					postListView.finishAll();
				}
			} else {
				if (get_type.equals("down")) {
					replyLayout.refreshFinish(status);
				} else {
					replyListView.loadmoreFinish();
				}
				if(isFinishAll){
					replyListView.finishAll();
				}
			}
		}
	}

	private String getUrl() {
		// Tab 0 maps to myPosts and any other value maps to myReply.
		return data_type == 0 ? AppConfig.BBS_SERVER_URL
				+ "/bbs/user/myPosts" : AppConfig.BBS_SERVER_URL
				+ "/bbs/user/myReply";
	}

	/**
	 * 
	 * @Title: processResponse
	 * @Description: BBS服务端返回的json数据进行处理
	 * @param type
	 *            the tab the request was sent for
	 * @param get_type
	 *            为字符串"up"表示上拉，"down"表示下拉
	 * @param response
	 *            返回的数据字符串
	 */
	private void processResponse(int type, String get_type, String response) {
		// onDestroy nulls the lists and their data: an answer after the screen closed is dropped.
		if (postLayout == null) {
			return;
		}
		// An empty body or "{}" counts as no more data. The dialog is hidden and the tab is marked
		// finished.
		if (TextUtils.isEmpty(response) || response.equals("{}")) {
			Tools.hideLoadingDialog();
			stopLoadData(type, get_type, PullToRefreshLayout.SUCCEED, true);//没有数据，结束加载
			return;
		}
		// The answer's extra overwrites the tab's cursor even on a "down" refresh, so the next
		// "up" continues from this page.
		MyBbs obj = gson.fromJson(response, MyBbs.class);
		user = obj.getUser();
		if (type == 0) {
			postExtra = obj.getExtra();
			if (get_type.equals("down")) {
				myPostData.clear();
			}
			if (obj.getList() != null) {
				myPostData.addAll(obj.getList());
			}
			// The first post answer builds the adapter over myPostData and hides the dialog shown
			// by firstLoadData; later answers update the same list.
			if (isFirstLoadPost) {
				isFirstLoadPost = false;
				myPostAdapter = new MyPostAdapter(BBS_MyPost.this, myPostData, user);
				myPostAdapter.setDeleteClickListener(this);
				postListView.setAdapter(myPostAdapter);
				Tools.hideLoadingDialog();
			} else {
				myPostAdapter.updateData(myPostData, user);
				myPostAdapter.notifyDataSetChanged();
			}
		} else {
			replyExtra = obj.getExtra();
			if (get_type.equals("down")) {
				myReplyData.clear();
			}
			if (obj.getList() != null) {
				myReplyData.addAll(obj.getList());
			}
			// A null check is used here instead of isFirstLoadReply, because switchTab clears that
			// flag before the first reply answer arrives.
			if (myReplyAdapter == null) {
				isFirstLoadReply = false;
				myReplyAdapter = new MyReplyAdapter(BBS_MyPost.this, myReplyData,
						user);
				myReplyAdapter.setDeleteClickListener(this);
				replyListView.setAdapter(myReplyAdapter);
				Tools.hideLoadingDialog();
			} else {
				myReplyAdapter.updateData(myReplyData, user);
				myReplyAdapter.notifyDataSetChanged();
			}
		}
		// 数据小于10条，表示到达最后一页，不需要再通知上拉和下拉
		if (obj.getList()!=null && obj.getList().size() < 10) {
			stopLoadData(type, get_type, PullToRefreshLayout.SUCCEED, true);
		} 
	}

	/**
	 * 点击item，跳转到NoteDetail
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Intent intent = new Intent(this, NoteDetail.class);
		// The tapped list's id decides which tab's data the position indexes.
		if (parent.getId() == R.id.postListView) {
			intent.putExtra("bbs_id", myPostData.get(position).getBbsId());
		} else {
			intent.putExtra("bbs_id", myReplyData.get(position).getBbsId());
		}
		startActivity(intent);
	}

	@Override
	public void onItemClick(View view, int position) {
		// Kept so onSuccess can remove this row from its tab's list after the dialog's request
		// completes. commentId stays 0 for posts.
		this.deletePosition = position;
		this.deleteType = data_type;
		// Posts send only their bbs id. Replies also send their comment id, and the tab value
		// tells the dialog which kind of delete to make.
		int deleteId = 0;
		int commentId = 0 ;
		switch (data_type) {
		case 0:
			deleteId = myPostData.get(position).getBbsId();
			break;
		case 1:
			deleteId = myReplyData.get(position).getBbsId();
			commentId = myReplyData.get(position).getCommentId();
			break;
		}
		DeleteBbsDialog dialog = new DeleteBbsDialog(data_type,deleteId,commentId);
		dialog.setHttpListener(this);
		// The dialog reports the server result back through this activity's onSuccess or onFail.
		dialog.show(this);
	}

	@Override
	public void onSuccess(Object data) {
		// postLayout is null after onDestroy, when the data lists are gone too.
		if(postLayout!=null){
			HttpParseResult result = (HttpParseResult)data;
			// Only the success code removes the recorded row from the recorded tab; any other code
			// shows the server message.
			if(result.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)){
				switch (deleteType) {
				case 0:
					myPostData.remove(deletePosition);
					myPostAdapter.notifyDataSetChanged();
					break;
				case 1:
					myReplyData.remove(deletePosition);
					myReplyAdapter.notifyDataSetChanged();
					break;
				}
				AppToast.show(getApplicationContext(), "删除成功");
			}else{
				// An empty server message falls back to a fixed failure text.
				if(TextUtils.isEmpty(result.msg)){
					AppToast.show(getApplicationContext(), "删除失败");
				}else{
					AppToast.show(getApplicationContext(), result.msg);
				}
			}
		}
	}

	@Override
	public void onFail(VolleyError volleyError) {
		// A network-level failure always shows the same fixed failure text.
		AppToast.show(getApplicationContext(), "删除失败");
	}
}
