/*
 * Lets the user change their password. The save action in the title bar checks the three fields,
 * then calls XmppService.userinfoModifyPassword on a background thread and handles its int result
 * on the UI thread. A result of 1 closes the screen and stores the new password in preferences, 0
 * reports a wrong old password and any other value a general failure.
 */
package com.midalia.blquan.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.xmpp.XmppService;

public class ModifyPassword extends BaseActivity implements View.OnClickListener {
	private TextView oldPwdView, newOneView, newTwoView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_activity_modify_password);
		initView();
	}

	@Override
	protected void onDestroy() {
		Tools.hideKeyboard(ModifyPassword.this);
		super.onDestroy();
	}

	private void initView() {
		TextView backView = (TextView)findViewById(R.id.title_bar_back);
		backView.setOnClickListener(this);
		// The back button gets 15dp of horizontal padding, converted to pixels for this screen's
		// density.
		int padding = Tools.dip2px(this, 15.0F);
		backView.setPadding(padding, 0, padding, 0);
		backView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.common_icon_back, 0, 0, 0);
		TextView tv = (TextView)findViewById(R.id.title_bar_title);
		tv.setText("修改密码");

		TextView modifyView = (TextView)findViewById(R.id.title_bar_operate);
        modifyView.setText("保存");
		modifyView.setOnClickListener(this);

		oldPwdView = (TextView) findViewById(R.id.old_pwd);
		newOneView = (TextView) findViewById(R.id.new_pwd_1);
		newTwoView = (TextView) findViewById(R.id.new_pwd_2);
	}

	/**
	 * All three fields are trimmed, so whitespace-only input counts as empty; the checks run in
	 * order and show only the first problem found.
	 */
	private void savePassword() {
		final String oldPwd = oldPwdView.getText().toString().trim();
		String newOnePwd = newOneView.getText().toString().trim();
		final String newTwoPwd = newTwoView.getText().toString().trim();
		if (oldPwd.equals("")) {
			Tools.showMessage(this, "请填写原密码");
		} else if (newOnePwd.equals("")) {
			Tools.showMessage(this, "请填写新密码");
		} else if (newTwoPwd.equals("")) {
			Tools.showMessage(this, "请再次填写新密码");
		} else if (!newOnePwd.equals(newTwoPwd)) {
			Tools.showMessage(this, "两次填写新密码不一致");
		} else {
			final View buttonView = findViewById(R.id.title_bar_operate);
			// Removing the save listener blocks repeat taps while the request runs; both failure
			// results put it back.
			buttonView.setOnClickListener(null);

			// The server round trip runs off the UI thread; its answer is handled back on it.
			new Thread() {
				@Override
				public void run() {
					final int ret = XmppService.userinfoModifyPassword(oldPwd, newTwoPwd);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (ret == 1) {
								finish();
								// The stored password under "login_info"/"user_password" is
								// replaced only when the change succeeds.
								PreferenceUtils.setPrefStringByKey(ModifyPassword.this, "login_info", "user_password", newTwoPwd);
								Tools.showMessage(getApplication(), "修改成功");
							} else if (ret == 0) {
								buttonView.setOnClickListener(ModifyPassword.this);
								Tools.showMessage(getApplication(), "原密码错误");
							} else {
								buttonView.setOnClickListener(ModifyPassword.this);
								Tools.showMessage(getApplication(), "修改失败");
							}
							Tools.hideKeyboard(ModifyPassword.this);
						}
					});
				}
			}.start();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_back:
			finish();
			break;

		case R.id.title_bar_operate:
			savePassword();
			break;
		}
	}
}
