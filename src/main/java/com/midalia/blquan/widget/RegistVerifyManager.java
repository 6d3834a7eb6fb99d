/*
 * Gates features behind the verified state stored under "login_info". checkStatus returns true at
 * once for a verified user. Otherwise it shows one dialog and returns false. With no stored uid
 * that is a visitor dialog leading to the register or login screens; with a uid it is a verify
 * dialog that requests a code by email or SMS and submits it. The singleton keeps the dialog being
 * shown so repeated calls reuse it. A successful verification stores user_status "1", so the next
 * checkStatus passes.
 */
package com.midalia.blquan.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.midalia.blquan.R;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.http.request.RegistVerifyRequest;
import com.midalia.blquan.http.request.ResendEmailRequest;
import com.midalia.blquan.http.request.ResendSmsRequest;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.Login;
import com.midalia.blquan.view.Register;
import com.midalia.blquan.xmpp.XmppEvents;

/**
 * 注册验证检查：未通过验证的用户不能使用发帖、看资料、私信等功能。
 * 已注册未验证的用户弹出验证框(获取验证码并验证)，没有账号的游客弹出注册/登录框。
 */
public class RegistVerifyManager {

	private static RegistVerifyManager instance;

	/** 重新获取验证码的间隔 */
	private static final long RESEND_INTERVAL = 60000L;

	/**
	 * The dialog last shown by checkStatus, cleared to null by its dismiss listener; until then it
	 * also keeps a reference to its owner activity.
	 */
	private Dialog dialog;

	private RegistVerifyManager() {
	}

	public static RegistVerifyManager getInstance() {
		if (instance == null) {
			instance = new RegistVerifyManager();
		}
		return instance;
	}

	/**
	 * 已验证(login_info/user_status为"1")返回true；否则弹出对应的对话框并返回false
	 */
	public boolean checkStatus(Activity activity) {
		// Only the exact string "1" counts as verified, so a missing or any other stored value
		// leads to a dialog.
		String status = PreferenceUtils.getPrefStringByKey(activity, "login_info", "user_status");
		if (String.valueOf(1).equals(status)) {
			return true;
		}
		// 连续点击时只弹一个框
		if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity && !activity.isFinishing()) {
			// A dialog owned by another activity, or by one that is finishing, does not stop here
			// and is replaced by a new one below.
			return false;
		}
		String uid = PreferenceUtils.getPrefStringByKey(activity, "login_info", "user_uid");
		// An empty uid or the uid "0" means there is no account, so the user gets register and
		// login choices instead of a code prompt.
		if (TextUtils.isEmpty(uid) || uid.equals("0")) {
			dialog = createVisitorDialog(activity);
		} else {
			dialog = createVerifyDialog(activity);
		}
		// The identity check stops a replaced older dialog, dismissed later, from clearing the
		// field that now holds the newer one.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface d) {
				if (d == dialog) {
					dialog = null;
				}
			}
		});
		dialog.show();
		// The result is false even after a dialog is shown. The caller must not continue the gated
		// action, because verification finishes asynchronously and only a later call returns true.
		return false;
	}

	/**
	 * Shared by both dialogs. It sets the owner activity that checkStatus compares against and
	 * wires the close view to dismiss. Every layout passed in must contain R.id.close, or
	 * findViewById returns null and the listener call fails.
	 */
	private Dialog createDialog(Activity activity, int layoutId) {
		final Dialog dialog = new Dialog(activity, R.style.light_dim_custom_dialog);
		dialog.setOwnerActivity(activity);
		dialog.setContentView(layoutId);
		dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * 游客：去注册或登录
	 */
	private Dialog createVisitorDialog(final Activity activity) {
		final Dialog dialog = createDialog(activity, R.layout.dialog_visitor);
		dialog.findViewById(R.id.regist).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing first runs the manager's dismiss listener, so the field is cleared
				// before the next screen starts and a later check builds a fresh dialog.
				dialog.dismiss();
				activity.startActivity(new Intent(activity, Register.class));
			}
		});
		dialog.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				activity.startActivity(new Intent(activity, Login.class));
			}
		});
		return dialog;
	}

	/**
	 * 已注册未验证：验证码发到注册时的邮箱或手机(user_login_email)，输入后验证
	 */
	private Dialog createVerifyDialog(final Activity activity) {
		final Dialog dialog = createDialog(activity, R.layout.dialog_regist_verify);
		// The stored login name is both shown in the message and, for SMS, sent as the phone
		// number. Any value Tools.isEmail rejects is treated as a phone (verifyType 1).
		final String username = PreferenceUtils.getPrefStringByKey(activity, "login_info", "user_login_email");
		// 注册时verifyType 0为邮箱，1为手机
		final int verifyType = Tools.isEmail(username) ? 0 : 1;
		final TextView msgView = (TextView) dialog.findViewById(R.id.msg);
		final EditText codeEdit = (EditText) dialog.findViewById(R.id.verify_code);
		final TextView gainCodeView = (TextView) dialog.findViewById(R.id.gain_code);

		msgView.setText("您的账号还未通过验证，验证后才能使用此功能。验证码将发送至" + (verifyType == 0 ? "邮箱" : "手机") + "：" + username);

		// Re-enables the gain-code button when the interval ends. It is posted on that view, so it
		// can be removed from it after a successful verification.
		final Runnable resendTask = new Runnable() {

			@Override
			public void run() {
				gainCodeView.setEnabled(true);
			}
		};
		gainCodeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is disabled and its re-enable scheduled before the request is sent. A
				// second tap within 60000 ms is therefore impossible whether the request succeeds
				// or fails.
				v.setEnabled(false);
				v.postDelayed(resendTask, RESEND_INTERVAL);
				HttpListener listener = new HttpListener() {

					@Override
					public void onSuccess(Object response) {
						HttpParseResult result = (HttpParseResult) response;
						// A null result or any code other than SYS_RESPONSE_SUCCESS goes to
						// showFail, which prefers the server's own message.
						if (result != null && SysConstants.SYS_RESPONSE_SUCCESS.equals(result.code)) {
							Tools.showMessage(activity, "验证码已发送，请查收");
						} else {
							showFail(activity, result, R.string.sys_error);
						}
					}

					@Override
					public void onFail(VolleyError error) {
						Tools.showMessage(activity, R.string.sys_network_error);
					}
				};
				// The email resend sends no address, while the SMS resend passes the stored login
				// name as the number.
				if (verifyType == 0) {
					new ResendEmailRequest().send(listener);
				} else {
					ResendSmsRequest request = new ResendSmsRequest();
					request.phone = username;
					request.send(listener);
				}
			}
		});

		dialog.findViewById(R.id.verify).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				String verifyCode = codeEdit.getText().toString().trim();
				// The code is trimmed first, so input that is only whitespace is rejected locally
				// without a request.
				if (TextUtils.isEmpty(verifyCode)) {
					Tools.showMessage(activity, R.string.verify_prompt);
					return;
				}
				// The button stays disabled while the request is pending and is re-enabled in both
				// callbacks, so a failure still allows a retry.
				v.setEnabled(false);
				RegistVerifyRequest request = new RegistVerifyRequest();
				request.verifyType = verifyType;
				request.verifyCode = verifyCode;
				request.send(new HttpListener() {

					@Override
					public void onSuccess(Object response) {
						v.setEnabled(true);
						HttpParseResult result = (HttpParseResult) response;
						if (result != null && SysConstants.SYS_RESPONSE_SUCCESS.equals(result.code)) {
							// Storing "1" makes the next checkStatus return true without asking
							// the server. The local broadcast announces the change inside the
							// process.
							PreferenceUtils.setPrefStringByKey(activity, "login_info", "user_status", String.valueOf(1));
							LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(XmppEvents.User_Verify_Success));
							Tools.showMessage(activity, "验证成功");
							// Cancels the pending re-enable so it does not run on the button after
							// the dialog has closed.
							gainCodeView.removeCallbacks(resendTask);
							dialog.dismiss();
						} else {
							showFail(activity, result, R.string.verify_fail);
						}
					}

					@Override
					public void onFail(VolleyError error) {
						v.setEnabled(true);
						Tools.showMessage(activity, R.string.sys_network_error);
					}
				});
			}
		});
		return dialog;
	}

	/** 服务器给了提示就显示提示，否则显示默认文字 */
	private void showFail(Activity activity, HttpParseResult result, int defaultMsg) {
		// A null result or an empty msg falls back to the given string resource.
		if (result != null && !TextUtils.isEmpty(result.msg)) {
			Tools.showMessage(activity, result.msg);
		} else {
			Tools.showMessage(activity, defaultMsg);
		}
	}
}
