/*
 * An Activity for submitting an account appeal: the user fills in an email, a start date, a
 * semicolon-separated friend list and a mobile number. Pressing the submit button hides the
 * keyboard, checks the network and runs checkData, which validates the fields in a fixed order.
 * Only when every check passes does postData put the values into a TempObject and POST it as JSON
 * to the server's "/user/Appeal" path through the shared Volley queue. A success response disables
 * the submit button; otherwise the server's message or a generic error is shown.
 */
package com.midalia.blquan.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.midalia.blquan.R;
import com.midalia.blquan.http.Volley;
import com.midalia.blquan.model.ResponseObj;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.LogHelper;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Appeal extends Activity implements View.OnClickListener {

	private static final String TAG = "Appeal";
	
	EditText email;
	EditText date;
	EditText friends;
	EditText mobile;
	Button btnAppeal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appeal);
		initView();
	}

	private void initView() {
		email = (EditText) findViewById(R.id.email);
		date = (EditText) findViewById(R.id.date);
		friends = (EditText) findViewById(R.id.friends);
		mobile = (EditText) findViewById(R.id.mobile);

		TextView back = (TextView) findViewById(R.id.title_bar_back);
		back.setOnClickListener(this);

		btnAppeal = (Button) findViewById(R.id.btnAppeal);
		btnAppeal.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_back:
			finish();
			break;
		case R.id.btnAppeal:
			submitAppeal();
			break;
		default:
			break;
		}
	}

	/*
	 * 申诉
	 */
	private void submitAppeal() {
		
		Tools.hideKeyboard(this);
		
		if (!Tools.isNetworkOk()) {
			Tools.showMessage(this, R.string.sys_network_error);
			return;
		}
		
		String strEmail = email.getText().toString();
		String strDate = date.getText().toString();
		String strFriends = friends.getText().toString();
		String strMobile = mobile.getText().toString();

		// checkData already focuses the first failing field and shows its message, so a false
		// result needs no further handling here.
		boolean result = checkData(this, strEmail, strDate, strFriends, strMobile);

		if (result) {
			postData(this, strEmail, strDate, strFriends, strMobile);
		}

	}

	/*
	 * 校验填写的数据
	 */
	private boolean checkData(Context context, String strEmail, String strDate, String strFriends, String strMobile) {

		// The checks are nested so the first failing field ends validation; result becomes true
		// only when all of email, date, friends and mobile pass.
		boolean result = false;

		// 电子邮件
		if (TextUtils.isEmpty(strEmail)) {
			email.requestFocus();
			Tools.showMessage(context, R.string.appeal_email_empty);
		}
		else {

			if (!Tools.isEmail(strEmail)) {
				email.requestFocus();
				Tools.showMessage(context, R.string.appeal_email_error);
			}
			else {
				// 开始日期
				if (TextUtils.isEmpty(strDate)) {
					date.requestFocus();
					Tools.showMessage(context, R.string.appeal_date_empty);
				}
				else {
					// 好友列表
					if (TextUtils.isEmpty(strFriends)) {
						friends.requestFocus();
						Tools.showMessage(context, R.string.appeal_friends_empty);
					}
					else {
						// 至少3个好友
						String[] friendArray = strFriends.split(";");
						// The list needs at least three entries: "a;b;c" splits into 3 and passes,
						// and "a;b" gives 2 and fails. String.split drops trailing empty strings,
						// so "a;b;" also gives 2, while "a;;b" gives 3 with an empty middle entry.
						if (friendArray.length < 3) {
							friends.requestFocus();
							Tools.showMessage(context, R.string.appeal_friends_limit);
						}
						else {
							// 手机号码
							if (TextUtils.isEmpty(strMobile)) {
								mobile.requestFocus();
								Tools.showMessage(context, R.string.appeal_mobile_empty);
							}
							else {
								if (!Tools.isMobile(strMobile)) {
									mobile.requestFocus();
									Tools.showMessage(context, R.string.appeal_mobile_error);
								}
								else {
									result = true;
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

	/*
	 * 提交申诉
	 */
	private void postData(Context context, String strEmail, String strDate, String strFriends, String strMobile) {

		try {

			// 显示加载框
			Tools.showLoadingDialog(context);

			// 数据
			TempObject temp = new TempObject();
			// The email is converted by Tools.parseEmailToJid and URI-encoded here. The whole JSON
			// is URI-encoded again in getParams, so this value is encoded twice on the wire.
			temp.email = Uri.encode(Tools.parseEmailToJid(strEmail));
			temp.startTime = strDate;
			temp.friendList = new ArrayList<String>();
			// This is the same split checkData used, so the list holds at least three entries,
			// including any empty ones between consecutive separators.
			String[] friends = strFriends.split(";");
			for (int i = 0; i < friends.length; i++) {
				temp.friendList.add(friends[i]);
			}
			temp.mobile = strMobile;
			temp.version = Tools.getVersionName();
			temp.resource = Tools.getResource();

			final Gson gson = new Gson();
			gson.toJson(temp);

			// 发送请求
			StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.WEB_SERVER_URL + "/user/Appeal", new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {

					try {

						Tools.hideLoadingDialog();

						// If the response is not valid JSON or has no code, the exception goes to
						// the catch below. That path logs the raw response and shows a generic
						// error.
						ResponseObj obj = gson.fromJson(response, ResponseObj.class);
						if (obj.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
							Tools.showMessage(context, R.string.appeal_submit_success);
							// On success the button stays disabled to block a repeat submission.
							// On any failure it stays enabled so the user can retry.
							btnAppeal.setEnabled(false);
						}
						else {
							Tools.showMessage(context, obj.msg);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						LogHelper.e(TAG, response.toString());
						Tools.showMessage(context, R.string.sys_error);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// The network error path only logs and hides the loading dialog; the user sees
					// no message.
					LogHelper.e(TAG, error.getMessage());
					Tools.hideLoadingDialog();
				}
			}) {

				@Override
				protected Map<String, String> getParams() {

					Map<String, String> map = new HashMap<String, String>();
					// Volley calls this when it builds the POST body. temp is serialized to JSON,
					// URI-encoded, and sent as the single form field "data".
					String data = Uri.encode(gson.toJson(temp));
					map.put("data", data);// json数据
					return map;
				}
			};

			Volley.add(postRequest);

		}
		catch (Exception e1) {

		}
	}

	/*
	 * 申请申诉对象
	 */
	private class TempObject {
		/**
		 * Gson uses these field names as the JSON keys, so renaming a field changes the request
		 * the server receives.
		 */
		String email;
		String startTime;
		ArrayList<String> friendList;
		String mobile;
		String version;
		String resource;
	}
}
