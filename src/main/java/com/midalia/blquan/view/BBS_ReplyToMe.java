/*
 * Lists replies addressed to the current user from the forum server's /bbs/user/toMe path in one
 * pull-to-refresh list, paged with a server-returned extra cursor. onCreate resets the stored
 * BBS_NEW_ value for this user to "0", shows a loading dialog and requests the first page. Each
 * answer goes through stopLoadData, which ends the spinner and hides the dialog once, and then
 * processResponse, which parses the JSON with Gson into replyToMeData and the adapter. Tapping a
 * row opens its thread. The adapter's reply callback toggles a quick-comment fragment and fills it
 * with that row's ids and name, and Back closes that fragment before leaving the screen.
 */
package com.midalia.blquan.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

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
import com.midalia.blquan.adapter.ReplyToMeAdapter;
import com.midalia.blquan.listener.OnItemClickListener;
import com.midalia.blquan.model.bbs.Bbs;
import com.midalia.blquan.model.bbs.MyBbs;
import com.midalia.blquan.model.bbs.User;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.AppToast;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.widget.QuickCommentFragment;
import com.midalia.blquan.xmpp.XmppApplication;
import com.midalia.blquan.xmpp.XmppService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 对我的回复
 */
public class BBS_ReplyToMe extends BaseActivity implements
		AdapterView.OnItemClickListener, OnItemClickListener,QuickCommentFragment.OnCommentListener {
	
	PullToRefreshLayout replyToMelayout;
	PullableListView replyToMeListView;
	/**
	 * Created once in onCreate and reused by every attach and detach, so its listener and
	 * parameters persist between openings.
	 */
	QuickCommentFragment quickFragment;

	User user = new User();
	ReplyToMeAdapter adapter;
	ArrayList<Bbs> replyToMeData = new ArrayList<Bbs>();
	/**
	 * Paging cursor from the last answer, sent with the next request; it is cleared before each
	 * refresh.
	 */
	String extra = "";
	RequestQueue queue;
	Gson gson;
	Handler handler;
	/**
	 * Lets stopLoadData hide the loading dialog only for the first answer or failure.
	 */
	boolean isFirstLoadData = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		quickFragment = new QuickCommentFragment();
		quickFragment.setOnCommentListener(this);
		setContentView(R.layout.bbs_reply_to_me);
		// The value is reset when the screen opens and again on every pull-down refresh.
		PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(),"BBS","BBS_NEW_" + XmppService.getMyJid(),"0");// 置0
		queue = Volley.newRequestQueue(BBS_ReplyToMe.this);
		gson = new Gson();
		handler = new Handler();
		Tools.showLoadingDialog(BBS_ReplyToMe.this);
		initView();
		loadData("down");
	}

	@Override
	public void onDestroy() {
		// 解除绑定，回收资源
		quickFragment = null;
		replyToMelayout = null;
		replyToMeListView = null;
		user = null;
		adapter = null;
		replyToMeData = null;
		queue = null;
		gson = null;
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// While the comment fragment is attached and showing, Back hides it instead of finishing
		// the activity.
		if(quickFragment.isAdded() && !quickFragment.isDetached()){
			showOrHideReplyEdit();
		}else{
			super.onBackPressed();
		}
	}
	
	public void showOrHideReplyEdit() {
		String tag = "quick_comment";
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		// There are three cases. A fragment never added is placed into comment_frame under the
		// tag, a detached one is reattached, and a showing one is hidden along with the keyboard.
		// commitAllowingStateLoss permits the commit even after state has been saved.
		if(fragment == null){
			fragmentManager.beginTransaction().replace(R.id.comment_frame, quickFragment,tag).commitAllowingStateLoss();
		}else if(fragment.isDetached()){
			fragmentManager.beginTransaction().attach(fragment).commitAllowingStateLoss();
		}else{
			Tools.hideKeyboard(this);
			fragmentManager.beginTransaction().detach(fragment).commitAllowingStateLoss();
		}
	}

	@Override
	public void onItemClick(View view, int position) {
		// The fragment is toggled first and its parameters are then set to this row, so tapping
		// while it is showing hides it but still updates the target.
		showOrHideReplyEdit();
		Bbs bbs = replyToMeData.get(position);
		User user = bbs.getUser();
		// A row without a user gets an empty User, so getUid and getName are not called on null.
		if(user == null) {
			user = new User();
		}
		// An anonymity flag of 1 shows a fixed anonymous label in place of the user's name.
		String userName = bbs.getIsAnonymity() == 1?"匿名用户":user.getName();
		quickFragment.setParams(bbs.getBbsId(), user.getUid(), userName,bbs.getCommentId());
	}

	@Override
	public void onFirst() {
		
	}

	@Override
	public void onSuccess() {
		AppToast.show(getApplicationContext(), "评论成功");
	}

	@Override
	public void onFail() {
		
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// BBS标题栏的处理
		View titleBar = findViewById(R.id.title_bar);
		Tools.setTitleBar(this, titleBar, R.drawable.common_icon_back,getResources().getString(R.string.bbs_reply_to_me), 0);
		View backBtn = titleBar.findViewById(R.id.title_bar_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Tools.hideKeyboard(BBS_ReplyToMe.this);
				finish();
			}
		});
		replyToMelayout = (PullToRefreshLayout) findViewById(R.id.replyToMelayout);
		replyToMelayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				extra = "";
				//重置为0
				PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(),"BBS","BBS_NEW_" + XmppService.getMyJid(),"0");
				loadData("down");
			}
		});
		replyToMeListView = (PullableListView) findViewById(R.id.replyToMeListView);
		replyToMeListView.setOnScrollListener(new PauseOnScrollListener(
				false, true));
		replyToMeListView.setOnItemClickListener(this);
		replyToMeListView.setOnLoadMoreListener(new PullableListView.OnLoadMoreListener() {
			public void onLoadMore(PullableListView pullableListView) {
				loadData("up");
			}
		});
	}

	/**
	 * 点击item，跳转到NoteDetail
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Intent intent = new Intent(this, NoteDetail.class);
		intent.putExtra("bbs_id", replyToMeData.get(position).getBbsId());
		startActivity(intent);
	}

	/**
	 * 停止下拉刷新动画和上拉刷新动画
	 */
	private void stopLoadData(String get_type, int status) {
		// The first call, whether after success or failure, hides the dialog that onCreate showed.
		if (isFirstLoadData) {
			Tools.hideLoadingDialog();
			isFirstLoadData = false;
		}
		// "down" ends the pull-to-refresh animation and "up" ends the load-more footer; the null
		// checks cover calls after onDestroy.
		if (get_type.equals("down")) {
			if (replyToMelayout != null)
				replyToMelayout.refreshFinish(status);
		} else {
			if(replyToMeListView != null)
				replyToMeListView.loadmoreFinish();
		}
	}

	/**
	 * 
	 * @Title: loadData
	 * @Description: 分段请求加载数据，包括上拉加载更多，和下拉刷新
	 * @param get_type
	 *            为字符串"up"表示上拉，"down"表示下拉
	 */
	private void loadData(final String get_type) {
		try {
			// 请求参数
			Map<String, String> map = new HashMap<String, String>();
			map.put("uid", XmppService.getMyJid());
			map.put("resource", Tools.getResource());
			map.put("get_type", get_type);
			// An empty extra asks for the first page, as on the initial load and after a refresh.
			map.put("extra", extra);
			String url = AppConfig.BBS_SERVER_URL + "/bbs/user/toMe"
					+ Tools.parseGetParam(map);
			StringRequest postRequest = new StringRequest(Request.Method.GET, url,
					new Response.Listener<String>() {
						public void onResponse(String response) {
							// The spinner is stopped before parsing, so it ends even when
							// processResponse returns early.
							stopLoadData(get_type, PullToRefreshLayout.SUCCEED);
							processResponse(get_type, response);
						}
					}, new Response.ErrorListener() {
						public void onErrorResponse(VolleyError error) {
							Tools.showMessage(BBS_ReplyToMe.this,R.string.sys_error);
							stopLoadData(get_type, PullToRefreshLayout.FAIL);
						}
					});
			queue.add(postRequest);
		} catch (Exception e) {
			// Covers failures while building or queuing the request; the user sees the same error
			// text as for a network failure.
			Tools.showMessage(BBS_ReplyToMe.this,R.string.sys_error);
			stopLoadData(get_type, PullToRefreshLayout.FAIL);
		}
	}

	/**
	 * 
	 * @Title: processResponse
	 * @Description: BBS服务端返回的json数据进行处理
	 * @param get_type
	 *            为字符串"up"表示上拉，"down"表示下拉
	 * @param response
	 *            返回的数据字符串
	 */
	private void processResponse(String get_type, String response) {
		// onDestroy nulls the list and its data: an answer after the screen closed is dropped.
		if (replyToMeListView == null) {
			return;
		}
		// An empty body or "{}" means no more pages, so the list stops offering load-more.
		if (TextUtils.isEmpty(response)||response.equals("{}")) {
			replyToMeListView.finishAll();
			return;
		}
		MyBbs obj = gson.fromJson(response, MyBbs.class);
		// The cursor is replaced from every answer, so the next "up" continues after this page.
		extra = obj.getExtra();
		user = obj.getUser();
		if (get_type.equals("down")) {
			replyToMeData.clear();
		}
		if (obj.getList() != null) {
			replyToMeData.addAll(obj.getList());
		}
		// The first answer builds the adapter, and later answers update it; the dialog flag is
		// cleared here as well as in stopLoadData.
		if (adapter == null) {
			Tools.hideLoadingDialog();
			isFirstLoadData = false;
			adapter = new ReplyToMeAdapter(BBS_ReplyToMe.this, replyToMeData,
					user);
			// Reply taps in the adapter arrive at onItemClick(View, int), which opens the comment
			// fragment.
			adapter.setReplyClickListener(this);
			replyToMeListView.setAdapter(adapter);
		} else {
			adapter.updateData(replyToMeData, user);
			adapter.notifyDataSetChanged();
		}
		// 数据小于10条，表示到达最后一页，不需要再通知上拉和下拉
		if (obj.getList()!=null && obj.getList().size() < 10) {
			replyToMeListView.finishAll();
		}
	}
}
