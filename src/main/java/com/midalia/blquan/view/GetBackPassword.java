/*
 * Password-reset screen in two steps: the user enters an email or mobile number and requests a
 * verification code, then submits that code so the server sends a new password. getVerifyCode and
 * checkVerifyCode both validate input through checkUsername, then POST a JSON-serialised
 * TempObject, URL-encoded, as the single form field "data" through the app's Volley wrapper. A
 * successful code request stores the server's `extra`, which the check request sends back. It also
 * locks the username field and request button while `runnable` counts down on the main-thread
 * handler. `extra` is null until the first request and reset to empty each time a new code is
 * requested.
 */
package com.midalia.blquan.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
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

import java.util.HashMap;
import java.util.Map;

/**
 * 重设密码
 * 
 */
public class GetBackPassword extends Activity {

	/**
	 * Log tag for the LogHelper calls in the error paths.
	 */
	final private static String TAG = "GetBackPassword";

	/**
	 * Set in onCreate and used for messages and for starting the appeal screen.
	 */
	private static Context context;

	private EditText txtUsername;
	private EditText txtVerifyCode;
	private Button btnGetVerifyCode;
	private Button btnCheckVerifyCode;
	private TextView tvAppeal;

	// 用于gson序列化
	final Gson gson = new Gson();

	// 获取验证码前面到参数
	private String extra;

	// 按钮的等待时间
	private int default_seconds = 180;
	/**
	 * Countdown counter: the first tick after a successful request shows 180, and later ticks go
	 * down to 1; the next tick then resets everything, about 181 seconds after the request.
	 */
	private int seconds = default_seconds;
	/**
	 * Restored as the button label when the countdown ends.
	 */
	private String defaultText = "获取验证码";

	private Handler handler = new Handler();

	/**
	 * Reschedules itself every 1000 ms while seconds is above 0, so one post starts the whole
	 * countdown.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (seconds > 0) {
				btnGetVerifyCode.setText(String.valueOf(seconds) + "秒后可重新获取");
				btnGetVerifyCode.setTextColor(getResources().getColor(
						R.color.gray_h));
				seconds--;
				handler.postDelayed(this, 1000);

			} else {
				// Resets the counter so the next code request starts again at 180, and unlocks the
				// button and username field.
				seconds = default_seconds;
				btnGetVerifyCode.setTextColor( getResources().getColor(R.color.black));
				btnGetVerifyCode.setText(defaultText);
				btnGetVerifyCode.setEnabled(true);
				txtUsername.setEnabled(true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		setContentView(R.layout.get_back_password);
		initView();
	}

	private void initView() {

		txtUsername = (EditText) findViewById(R.id.txtUsername);

		txtVerifyCode = (EditText) findViewById(R.id.txtVerifyCode);

		btnGetVerifyCode = (Button) findViewById(R.id.btnGetVerifyCode);
		btnGetVerifyCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getVerifyCode();
			}
		});

		btnCheckVerifyCode = (Button) findViewById(R.id.btnCheckVerifyCode);
		btnCheckVerifyCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkVerifyCode();
			}
		});

		tvAppeal = (TextView) findViewById(R.id.btnAppeal);
		tvAppeal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the appeal screen for users who cannot receive a code.
				startActivity(new Intent(context, Appeal.class));
			}
		});

		TextView titleBarBack = (TextView) findViewById(R.id.title_bar_back);
		titleBarBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * 获取验证码
	 * 
	 */
	private void getVerifyCode() {
		if (checkUsername()) {

			// Clears the stored extra before each new code request, so a check sent before the
			// reply arrives does not reuse an older value.
			this.extra ="";

			final String username = txtUsername.getText().toString();
			final String URL =AppConfig.WEB_SERVER_URL+"/user/getVerifyCode";
			StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								ResponseObj obj = gson.fromJson(response,
										ResponseObj.class);
								if (obj.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
									Tools.showMessage(GetBackPassword.this, "验证码已发送到"
											+ username + ",请注意查收");
									//保存extra
									extra = obj.extra;
									// Locks the username field so the code stays tied to the
									// address it was sent to, enables the check button and starts
									// the countdown.
									btnGetVerifyCode.setEnabled(false);
									txtUsername.setEnabled(false);
									btnCheckVerifyCode.setEnabled(true);
									handler.postDelayed(runnable, 1000);

								} else {
									Tools.showMessage(GetBackPassword.this,
											obj.msg);
								}

							} catch (Exception e) {
								// Covers malformed JSON as well as a reply without a code, and
								// shows the generic error instead of crashing.
								e.printStackTrace();
								LogHelper.e(TAG, response.toString());
								Tools.showMessage(GetBackPassword.this,
										R.string.sys_error);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LogHelper.e(TAG, error.getMessage());
							Tools.showMessage(GetBackPassword.this,
									R.string.sys_error);
						}
					}) {
				// 这里需要设置请求的参数
				@Override
				protected Map<String, String> getParams() {
					// Runs when the request is sent, reading the username field at that moment;
					// extra and verifyCode are left null, and Gson omits null fields by default.
					TempObject temp = new TempObject();
					temp.username = Tools.parseEmailToJid(txtUsername.getText()
							.toString());
					temp.type = 0;
					temp.channel = Tools.getChannel();
					temp.resource = Tools.getResource();

					Map<String, String> map = new HashMap<String, String>();

					// The JSON is URL-encoded with Uri.encode and sent as the single form field
					// "data".
					String data = Uri.encode(gson.toJson(temp));
					map.put("data", data);

					return map;
				}

			};
			// Uses the app's own Volley wrapper in com.midalia.blquan.http, not a queue owned by
			// this activity.
			Volley.add(postRequest);
		}
	}
	
	/**
	 * One payload shape for both requests; getVerifyCode fills type, username, channel and
	 * resource, and checkVerifyCode adds extra and verifyCode.
	 */
	private class TempObject {
		int type;
		String username;
		String extra;
		String channel;
		String resource;
		String verifyCode;
	}

	private void checkVerifyCode() {

		try {
			if (checkUsername()) {
				if (TextUtils.isEmpty(txtVerifyCode.getText().toString())) {
					Tools.showMessage(context, R.string.forget_verify_code_hint);
				} else {
					
					// Only the check step shows a loading dialog; both of its listeners hide it.
					Tools.showLoadingDialog(this);
					
					final String username = txtUsername.getText().toString();
					final String URL =AppConfig.WEB_SERVER_URL+ "/user/checkVerifyCode";
					StringRequest postRequest = new StringRequest(Request.Method.POST,
							URL, new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									try {
										// Hidden before parsing, so a reply that fails to parse
										// still closes the dialog.
										Tools.hideLoadingDialog();
										ResponseObj obj = gson.fromJson(response,
												ResponseObj.class);
										if (obj.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
											Tools.showMessage(GetBackPassword.this,
													"验证成功，新的密码已经发送到" + username
															+ ",请注意查收");		
											
									        // Disables the check button after success, so the same
									        // code cannot trigger a second reset from this screen.
									        btnCheckVerifyCode.setEnabled(false);

										} else {
											Tools.showMessage(GetBackPassword.this,
													obj.msg);
										}

									} catch (Exception e) {
										e.printStackTrace();
										LogHelper.e(TAG, response.toString());
										Tools.showMessage(GetBackPassword.this,
												R.string.sys_error);
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									LogHelper.e(TAG, error.getMessage());
									Tools.showMessage(GetBackPassword.this,
											R.string.sys_error);
									Tools.hideLoadingDialog();
								}
							}) {
						// 这里需要设置请求的参数
						@Override
						protected Map<String, String> getParams() {
							TempObject temp = new TempObject();
							temp.type = 0;
							// Sends back the extra saved from the last successful code request, or
							// null if none has succeeded yet.
							temp.extra= extra;
							// Uses the username captured when the button was pressed, converted by
							// Tools.parseEmailToJid as in the code request.
							temp.username = Tools.parseEmailToJid(username);
							temp.resource = Tools.getResource();
							temp.channel = Tools.getChannel();
							
							temp.verifyCode =txtVerifyCode.getText().toString();			
							
							Map<String, String> map = new HashMap<String, String>();
							
							String data = Uri.encode(gson.toJson(temp));
							map.put("data",data);
						
							return map;
						}

					};
					Volley.add(postRequest);
				}
			}
		} catch (Exception e) {
			// Any exception while validating or building the request shows the generic error; no
			// dialog is open yet on most of these paths.
			Tools.showMessage(this, R.string.sys_error);
		}
	}

	/**
	 * 检查用户名
	 */
	private boolean checkUsername() {
		// Returns true only when the network is up and the username is non-empty and passes either
		// the email or the mobile check.
		boolean isAccepted = false;
		// Hides the keyboard first so the message toast is not hidden behind it.
		Tools.hideKeyboard(this);
		// 检测网络状态
		if (!Tools.isNetworkOk()) {
			Tools.showMessage(context, R.string.sys_network_error);
		} else {

			String username = txtUsername.getText().toString();
			if (TextUtils.isEmpty(username)) {
				Tools.showMessage(context, R.string.forget_account_hint);
			} else if (!(Tools.isEmail(username) || Tools.isMobile(username))) {
				Tools.showMessage(context, R.string.forget_account_format_error);
			} else {
				isAccepted = true;
			}
		}
		return isAccepted;
	}

	/**
	 * 触摸事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Tapping outside the input fields closes the keyboard; the event is still passed on
		// unchanged.
		Tools.hideKeyboard(this);
		return super.onTouchEvent(event);
	}
}
