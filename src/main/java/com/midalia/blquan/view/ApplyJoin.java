/*
 * A screen where a logged-in user applies to join a company by entering its name and choosing an
 * industry. onCreate loads uid, login email and password from the "login_info" preferences and
 * derives the domain from the email. The industry comes from a single-choice dialog over a fixed
 * label-to-code map. applyJoin validates the input, disables the button and POSTs a JSON
 * TempObject to "/user/applyJoin" on a new Volley queue. On success it saves the normal login type
 * and shows a success dialog. The dialog field is shared by showApplySuccessDialog, hideDialog,
 * goMainPage and onDestroy, so each of them can close whichever dialog is current.
 */
package com.midalia.blquan.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.midalia.blquan.R;
import com.midalia.blquan.fragment.MainFragment;
import com.midalia.blquan.model.ResponseObj;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.LogHelper;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.widget.ShareInviteDialog;
import com.midalia.blquan.xmpp.XmppApplication;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 申请加入企业
 */
public class ApplyJoin extends Activity implements View.OnClickListener {

	private static final String TAG = "ApplyJoin";

	private String user_login_type;
	private String uid = "";
	private String loginEmail = "";
	private String domain = "";
	private String password = "";

	private EditText txtCompanyName;
	private TextView txtIndustry;
	private Button btnApplyJoin;

	/**
	 * Only arg1 == 1 is acted on: it opens MainFragment and finishes this screen. Any other value
	 * is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 1: {
				Intent intent = new Intent(ApplyJoin.this, MainFragment.class);
				ApplyJoin.this.startActivity(intent);
				ApplyJoin.this.finish();
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_join);
		uid = PreferenceUtils.getPrefStringByKey(XmppApplication.getInstance(), "login_info", "user_uid");
		loginEmail = PreferenceUtils.getPrefStringByKey(XmppApplication.getInstance(), "login_info", "user_login_email");
		password = PreferenceUtils.getPrefStringByKey(XmppApplication.getInstance(), "login_info", "user_password");
		// The domain is taken from the stored login email via Tools.parseToDomain and is sent with
		// the join request.
		domain = Tools.parseToDomain(loginEmail);
		initEvent();
	}

	@Override
	public void onDestroy() {
		// The success dialog belongs to this Activity's window, so it is dismissed before
		// destruction. The field is then nulled so a later hideDialog does nothing.
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
		this.dialog = null;
		super.onDestroy();
	}

	/**
	 * getIndustry builds this map lazily on first use and then reuses it. LinkedHashMap keeps
	 * insertion order, so the dialog lists the labels in code order 1 through 8.
	 */
	private LinkedHashMap<String, Integer> industryMap;

	private LinkedHashMap<String, Integer> getIndustry() {

		if (this.industryMap != null) {
			return this.industryMap;
		}
		else {
			industryMap = new LinkedHashMap<String, Integer>();
			industryMap.put("IT|互联网", 1);
			industryMap.put("房产建筑", 2);
			industryMap.put("服务行业", 3);
			industryMap.put("教育传媒", 4);
			industryMap.put("金融投资", 5);
			industryMap.put("能源贸易", 6);
			industryMap.put("消费零售", 7);
			industryMap.put("制造行业", 8);
			return industryMap;
		}
	}

	private void initEvent() {

		txtCompanyName = (EditText) findViewById(R.id.txtCompanyName);

		txtIndustry = (TextView) findViewById(R.id.txtIndustry);
		txtIndustry.setOnClickListener(this);

		btnApplyJoin = (Button) findViewById(R.id.btnApplyJoin);
		btnApplyJoin.setOnClickListener(this);

		findViewById(R.id.btnBack).setOnClickListener(this);
	}

	private void applyJoin() {

		try {

			Tools.hideKeyboard(this);

			if (!Tools.isNetworkOk()) {
				Tools.showMessage(this, R.string.sys_network_error);
				return;
			}

			// 公司名称
			String companyName = txtCompanyName.getText().toString();
			if (TextUtils.isEmpty(companyName)) {
				Tools.showMessage(this, R.string.apply_join_company_name_empty);
				return;
			}

			// 公司行业
			if (this.industry == 0) {
				Tools.showMessage(this, R.string.apply_join_industry_empty);
				return;
			}

			Tools.showLoadingDialog(this);

			TempObject temp = new TempObject();
			temp.company = txtCompanyName.getText().toString();
			temp.industry = industry;
			temp.version = Tools.getVersionName();
			temp.domain = domain;
			temp.uid = uid;
			temp.loginEmail = Tools.parseEmailToJid(loginEmail);
			temp.channel = Tools.getChannel();

			// 避免多次点击
			this.btnApplyJoin.setEnabled(false);

			final Gson gson = new Gson();

			// A new queue is created on each call, unlike Appeal, which adds its request to the
			// shared Volley helper.
			RequestQueue queue = Volley.newRequestQueue(this);

			StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.WEB_SERVER_URL + "/user/applyJoin", new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {

					try {

						LogHelper.i(TAG, response);

						btnApplyJoin.setEnabled(true);

						Tools.hideLoadingDialog();

						ResponseObj obj = gson.fromJson(response, ResponseObj.class);
						if (obj.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {

							hideDialog(); // 关闭原先的提示框
							showApplySuccessDialog();

							// 保存登陆类型
							PreferenceUtils.setPrefStringByKey(ApplyJoin.this, "login_info", "user_login_type", String.valueOf(SysConstants.USER_LOGIN_TYPE_NORMAL));
						}
						else {
							Tools.showMessage(ApplyJoin.this, obj.msg);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						LogHelper.e(TAG, response.toString());
						Tools.showMessage(ApplyJoin.this, R.string.sys_error);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {

					btnApplyJoin.setEnabled(true);
					Tools.hideLoadingDialog();
					Tools.showMessage(ApplyJoin.this, R.string.sys_error);
				}
			}) {

				@Override
				protected Map<String, String> getParams() {

					Map<String, String> map = new HashMap<String, String>();
					String data = Uri.encode(gson.toJson(temp));
					map.put("data", data);// json数据
					return map;
				}
			};

			queue.add(postRequest);

		}
		catch (Exception e1) {

		}

	}

	@SuppressLint("NewApi")
	private void showIndustryDialog() {

		final AlertDialog.Builder builder;
		// THEME_HOLO_LIGHT exists only from API 11 (Honeycomb), so older devices use the default
		// theme; @SuppressLint silences the API-level lint check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(this);
		}
		else {
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		}

		builder.setTitle("选择行业");

		final LinkedHashMap<String, Integer> industryList = getIndustry();

		final String[] list = new String[industryList.size()];

		industryList.keySet().toArray(list);
		// Index 0 appears checked at first, but industry stays 0 until the user taps an item. For
		// example, tapping which = 1 selects the second label and sets industry to 2.
		builder.setSingleChoiceItems(list, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				industry = industryList.get(list[which]);
				txtIndustry.setText(list[which]);
				dialog.dismiss();
			}
		});

		builder.show();
	}

	private int industry = 0;
	private AlertDialog dialog = null;

	private void hideDialog() {
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
	}

	private void showApplySuccessDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.apply_join_success, null);
		builder.setView(view);
		TextView btnInviteFriends = (TextView) view.findViewById(R.id.btnInviteFriends);

		btnInviteFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteFriends();
			}
		});

		ImageView icon_close = (ImageView) view.findViewById(R.id.icon_close);
		icon_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goMainPage();
			}
		});

		// Any key event reaching the dialog, including back and key-up, calls goMainPage.
		// Returning false leaves the event unconsumed.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				goMainPage();
				return false;
			}
		});
		// The dialog is kept so hideDialog and onDestroy can dismiss it later.
		this.dialog = builder.show();
	}

	private void goMainPage() {

		hideDialog();

		Intent intent = new Intent(this, MainFragment.class);
		// MainFragment is opened with tab_index 0, and this screen finishes so the back button
		// does not return to it.
		intent.putExtra("tab_index", 0);
		this.startActivity(intent);
		finish();
	}

	/**
	 * 邀请朋友圈
	 */
	private void inviteFriends() {
		ShareInviteDialog dialog = new ShareInviteDialog(ApplyJoin.this);
		dialog.show();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.title_bar_back:
			finish();
			break;
		case R.id.txtIndustry:
			showIndustryDialog();
			break;

		case R.id.btnBack: {
			Intent intent = new Intent(this, Register.class);
			// NEW_TASK together with CLEAR_TASK clears the task, so Register becomes the only
			// activity and back does not return here.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			this.startActivity(intent);
			finish();
			break;
		}
		case R.id.btnApplyJoin:
			applyJoin();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Tools.hideKeyboard(this);
		return false;
	}

	/*
	 * 申请加入企业对象
	 */
	private class TempObject {
		/**
		 * Gson uses these field names as JSON keys. domain, uid and loginEmail default to empty
		 * strings, so they are sent even when not set.
		 */
		String company;
		int industry;
		String version;
		String resource;
		String channel;
		String domain = "";
		String uid = "";
		String loginEmail = "";
	}

}
