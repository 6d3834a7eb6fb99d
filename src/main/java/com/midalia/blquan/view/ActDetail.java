/*
 * Shows one activity from JSON passed in the "cat" and "act" intent extras, with its details in a
 * list header and the people signed up as list rows. The user list pages through SignListRequest:
 * "down" reloads from the start and "up" appends, with the server's extra token passed back each
 * time. The sign button follows act.status, and signUp or quit change that status, restyle the
 * button, reload the list and report RESULT_OK plus a local group-refresh broadcast. Sharing uses
 * the share url and, when cached, the local file of the activity image.
 */
package com.midalia.blquan.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.browser.Browser;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.http.request.QuitRequest;
import com.midalia.blquan.http.request.SignListRequest;
import com.midalia.blquan.http.request.SignRequest;
import com.midalia.blquan.http.response.QuitResponse;
import com.midalia.blquan.http.response.SignListResponse;
import com.midalia.blquan.model.Act;
import com.midalia.blquan.model.ActUser;
import com.midalia.blquan.model.Cat;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.LocalAction;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.widget.ShareInviteDialog;

import java.io.File;
import java.util.ArrayList;

public class ActDetail extends BaseActivity implements View.OnClickListener {

	/**
	 * Its status selects the button state: 0 means not signed up, 1 signed up, 2 closed; signUp
	 * and quit rewrite it after a successful reply.
	 */
	private Act act;
	private TextView signView;
	private Cat cat;
	/**
	 * Share page address for this activity; tapping the header opens it with "&detail=1" appended,
	 * and sharing sends it unchanged.
	 */
	private String url;

	private PullToRefreshLayout refreshLayout;
	private PullableListView listView;
	private InnerAdapter adapter;
	/**
	 * Paging token from the last user-list reply, sent with the next request; null until the first
	 * reply arrives.
	 */
	private String extra;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Gson gson = new Gson();
		Intent intent = getIntent();
		cat = gson.fromJson(intent.getStringExtra("cat"), Cat.class);
		act = gson.fromJson(intent.getStringExtra("act"), Act.class);

		// For example, an activity id of 42 gives API_SERVER_URL followed by
		// "/admin/activity/share?id=42".
		url = AppConfig.API_SERVER_URL + "/admin/activity/share?" + "id=" + act.id;
		setContentView(R.layout.activity_act_detail);
		// findViews must run first, because setListeners uses signView and getActUsers uses the
		// adapter that findViews creates.
		findViews();
		setListeners();
		getActUsers("down");
	}

	private void findViews() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(act.title);
		signView = (TextView) findViewById(R.id.sign_up);
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		listView = (PullableListView) findViewById(R.id.list);
		initSignView();
		initListHeader();
	}

	/**
	 * @Description 初始化报名按钮
	 */
	private void initSignView() {
		// Any status other than 0, 1 or 2 keeps the layout's default look. Status 2 also disables
		// the button, so onClick never has to handle it.
		if (act.status == 0) {
			// 报名
			signView.setBackgroundResource(R.drawable.common_btn_main);
			signView.setTextColor(getResources().getColor(R.color.list_title));
			signView.setText("报名");
		}
		else if (act.status == 1) {
			// 取消报名
			signView.setBackgroundResource(R.drawable.single_btn_chat);
			signView.setTextColor(getResources().getColor(R.color.white));
			signView.setText("取消报名");
		}
		else if (act.status == 2) {
			// 报名截止
			signView.setBackgroundResource(R.drawable.common_btn_disable);
			signView.setTextColor(getResources().getColor(R.color.list_content));
			signView.setText("报名截止");
			signView.setEnabled(false);
		}
		
	}

	/**
	 * @Description 生成并填充list的头部view
	 */
	private void initListHeader() {
		// 作已报名人列表头
		final View headerView = getLayoutInflater().inflate(R.layout.act_detail_header, listView, false);

		// The header is added before setAdapter below, which ListView requires on older platform
		// versions.
		listView.addHeaderView(headerView);
		final ImageView imageView = (ImageView) headerView.findViewById(R.id.image);
		ImageloaderHelper.setImage(imageView, act.img, R.drawable.default_act);
		TextView timeView = (TextView) headerView.findViewById(R.id.time);
		TextView addrView = (TextView) headerView.findViewById(R.id.addr);
		TextView countView = (TextView) headerView.findViewById(R.id.user_count);
		TextView feeView = (TextView) headerView.findViewById(R.id.fee);
		TextView descView = (TextView) headerView.findViewById(R.id.desc);
		timeView.setText(act.time);
		addrView.setText(act.addr);
		countView.setText("已报名" + act.userCount + "人");
		// A fee of 30 shows "30元/人"; a fee of 0 or less shows "免费".
		feeView.setText(act.fee > 0 ? act.fee + "元/人" : "免费");
		descView.setText(act.desc);
		listView.setAdapter(adapter = new InnerAdapter(ActDetail.this));
	}

	private void setListeners() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		signView.setOnClickListener(this);

		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				getActUsers("down");
			}

		});
		listView.setOnLoadMoreListener(new PullableListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore(PullableListView pullableListView) {
				getActUsers("up");
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// addHeaderView(View) stores null as the header's data, so a null item here means
				// the header row was tapped.
				ActUser user = (ActUser) parent.getItemAtPosition(position);
				if (user == null) {
					// 点击的是list头
					Intent intent = new Intent(view.getContext(), Browser.class);
					intent.putExtra("url", url + "&detail=" + 1);
					startActivity(intent);
					return;
				}
				Intent intent = new Intent(view.getContext(), PersonPage.class);
				intent.putExtra("jid", user.uid);
				intent.putExtra("from", 1);
				// Opening one's own profile adds "no bottom" so PersonPage can leave out its
				// bottom actions.
				if (user.uid.equals(Tools.getUserUid())) {
					intent.putExtra("no bottom", true);
				}
				startActivity(intent);
			}
		});
	}

	/**
	 * getType "down" is sent by a pull-to-refresh and by the first load, and "up" by load-more.
	 * The list is cleared only for "down".
	 */
	private void getActUsers(final String getType) {
		SignListRequest request = new SignListRequest();
		request.activityId = act.id;
		request.extra = extra;
		request.getType = getType;
		request.send(new HttpListener() {

			@Override
			public void onSuccess(Object responseObj) {
				if (responseObj != null) {

					// Both indicators are stopped on every reply, because this one callback serves
					// both the refresh and the load-more gesture.
					refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
					listView.loadmoreFinish();

					SignListResponse result = (SignListResponse) responseObj;
					// The token is updated even when the list is null, so the next load-more
					// continues from the server's new position.
					extra = result.extra;
					if (result.list != null) {

						// 刷新时清空
						if (getType.equals("down")) {
							adapter.clear();
						}
						adapter.addAll(result.list);

						// 如果列表长度不够，隐藏底部提示
						if (result.list.size() < 10) {
							listView.finishAll();
						}
					}
					// user_count sits in the header view, so it is found through listView; the
					// server's total replaces the act.userCount shown at start.
					TextView countView = (TextView) (listView.findViewById(R.id.user_count));
					countView.setText("已报名" + result.total + "人");
				}
			}

			@Override
			public void onFail(VolleyError error) {
				// extra is left unchanged on failure, so a retry asks for the same page again.
				refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
				listView.loadmoreFinish();
			}
		});
		
	}

	/**
	 * @Description 报名
	 */
	private void signUp() {
		// Only a success code from the server changes anything; any other code leaves the status
		// and button as they were, with no message.
		SignRequest request = new SignRequest();
		request.activityId = act.id;
		request.send(new HttpListener() {
			
			@Override
			public void onSuccess(Object responseObj) {
				if (responseObj != null) {
					HttpParseResult result = (HttpParseResult) responseObj;
					if (result.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
						//报名成功
						act.status = 1;
						signView.setBackgroundResource(R.drawable.single_btn_chat);
						signView.setTextColor(getResources().getColor(R.color.white));
						signView.setText("取消报名");
						
						AlertDialog.Builder dialog = new AlertDialog.Builder(ActDetail.this);
						dialog.setMessage("报名成功啦~ 赶紧分享到朋友圈召唤小伙伴吧！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// false makes shareTo post straight to the circle instead of
									// opening the share dialog.
									shareTo(false);
								}
							})
							.setNegativeButton("取消", null)
							.show();
						
						getActUsers("down");
						// RESULT_OK tells the calling screen that the sign-up state changed.
						setResult(RESULT_OK);
						
						Intent intent = new Intent(LocalAction.MESSAGE_GROUP_REFRESH);
						LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
					}
				}
			}
			
			@Override
			public void onFail(VolleyError error) {
				Tools.showMessage(getApplication(), R.string.sys_error);
			}
			
		});
	}

	/**
	 * @Description 取消报名
	 */
	private void quit() {
		// Mirrors signUp in reverse: status goes back to 0 and the button takes the status 0 style
		// from initSignView.
		QuitRequest request = new QuitRequest();
		request.activityId = act.id;
		request.send(new HttpListener() {
			
			@Override
			public void onSuccess(Object responseObj) {
				if (responseObj != null) {
					QuitResponse result = (QuitResponse) responseObj;
					if (result.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
						//取消报名成功
						act.status = 0;
						signView.setBackgroundResource(R.drawable.common_btn_main);
						signView.setTextColor(getResources().getColor(R.color.list_title));
						signView.setText("报名");
						getActUsers("down");
						setResult(RESULT_OK);
						
						Intent intent = new Intent(LocalAction.MESSAGE_GROUP_REFRESH);
						// Unlike signUp's broadcast, this one names the group the user left, taken
						// from the quit reply.
						intent.putExtra("groupId", result.quitGroupID);
						LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
					}
				}
			}
			
			@Override
			public void onFail(VolleyError error) {
				Tools.showMessage(getApplication(), R.string.sys_error);
			}
			
		});
	}
	
	/**
	 * showDia true opens the share dialog; false shares to the circle at once. The image path is
	 * the image loader's disk cache file for act.img, or an empty string when none is found.
	 */
	private void shareTo(boolean showDia) {
		ShareInviteDialog shareDia = new ShareInviteDialog(this,true);
		String imgUrl = "";
		ImageLoader imageLoader = ImageLoader.getInstance();
		DiscCacheAware discCache = imageLoader.getDiscCache();
		File cacheFile = discCache.get(act.img);
		if (cacheFile != null) {
			imgUrl = cacheFile.getAbsolutePath();
		}
		String title = "【" + cat.title + "】" + act.title;
		String desc = act.time + " " + act.addr;
		shareDia.setParams(title, imgUrl, desc,url,false);
		if(showDia) {
			shareDia.show();
		}else {
			shareDia.shareToCircle();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.share:
			shareTo(true);
			break;
		case R.id.sign_up:
			// An incomplete profile blocks both signing up and quitting and sends the user to
			// PersonPageEdit, which is brought to the front if it is already open.
			if(!Tools.checkUserState(this)){
				Tools.showMessage(this, "报名前，请先完善一下您的个人资料吧~");
				Intent intent = new Intent(this, PersonPageEdit.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				return;
			}
			if (act.status == 0) {
				signUp();
			}
			else if (act.status == 1) {
				// Quitting is confirmed first; signing up goes ahead without asking.
				AlertDialog.Builder dialog = new AlertDialog.Builder(ActDetail.this);
				dialog.setMessage("确定取消报名吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							quit();
						}
					})
					.setNegativeButton("取消", null)
					.show();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Passes 0 as the layout resource because getView inflates sign_list_item itself. Recycled
	 * rows keep their child views in a ViewHolder tag, so findViewById runs only when a row is
	 * first created.
	 */
	private class InnerAdapter extends ArrayAdapter<ActUser> {

		public InnerAdapter(Context context) {
			super(context, 0, new ArrayList<ActUser>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sign_list_item, parent, false);
				holder = new ViewHolder();
				holder.porImageView = (ImageView) convertView.findViewById(R.id.portrait);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.industryView = (TextView) convertView.findViewById(R.id.industry);
				holder.jobView = (TextView) convertView.findViewById(R.id.job);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			ActUser user = getItem(position);
			ImageloaderHelper.setImage(holder.porImageView, user.headerIcon);
			holder.nameView.setText(user.nickname);
			holder.industryView.setText(user.industry);
			holder.jobView.setText(user.jobTitle);
			return convertView;
		}

	}

	/**
	 * Caches the four child views of one sign_list_item row for reuse by InnerAdapter.getView.
	 */
	private static class ViewHolder {
		ImageView porImageView;
		TextView nameView;
		TextView industryView;
		TextView jobView;
	}
}
