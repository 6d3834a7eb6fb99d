/*
 * Settings screen with three on/off switches kept in preferences, buttons that open password,
 * help, rules and about pages, image-cache clearing and logout. Logout calls XmppService.logout on
 * a background thread; when it returns true, an ExitHandler bound to the main thread sends a local
 * finish broadcast and opens Login.
 */
package com.midalia.blquan.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckedTextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.browser.Browser;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.xmpp.XmppService;

public class AppSetting extends BaseActivity implements View.OnClickListener {

	/**
	 * Preference keys for the three switches.
	 */
	public static class SettingConfig {
		public static final String STATE_VOICE = "state_voice";
		public static final String STATE_VIBRATE = "state_vibrate";
		public static final String STATE_WIFI = "state_wifi";
	}

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.activity_appseting);
		CheckedTextView voice = (CheckedTextView) findViewById(R.id.voice);
		CheckedTextView vibrate = (CheckedTextView) findViewById(R.id.vibrate);
		CheckedTextView wifi = (CheckedTextView) findViewById(R.id.wifi);

		// Each switch defaults to checked when nothing is saved yet.
		voice.setChecked(PreferenceUtils.getBool(this, SettingConfig.STATE_VOICE, true));
		voice.setOnClickListener(checkedTextViewClickListener);
		vibrate.setChecked(PreferenceUtils.getBool(this, SettingConfig.STATE_VIBRATE, true));
		vibrate.setOnClickListener(checkedTextViewClickListener);
		wifi.setChecked(PreferenceUtils.getBool(this, SettingConfig.STATE_WIFI, true));
		wifi.setOnClickListener(checkedTextViewClickListener);
		
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.modify_pwd).setOnClickListener(this);
		findViewById(R.id.question).setOnClickListener(this);
		findViewById(R.id.clear_cache).setOnClickListener(this);
		findViewById(R.id.logout).setOnClickListener(this);
		findViewById(R.id.question).setOnClickListener(this);
		findViewById(R.id.bbs_rule).setOnClickListener(this);
		findViewById(R.id.about_us).setOnClickListener(this);
	}
	
	@Override public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;

			case R.id.modify_pwd:
				intent = new Intent(getApplicationContext(), ModifyPassword.class);
				startActivity(intent);
				break;

			case R.id.about_us:
				intent = new Intent(this, AboutUs.class);
				startActivity(intent);
				break;
				
			case R.id.bbs_rule:
				intent = new Intent(this, Browser.class);
				intent.putExtra("url", AppConfig.BBS_RULE_URL);
				startActivity(intent);
				break;

			case R.id.question:
				intent = new Intent(this, Browser.class);
				intent.putExtra("url", AppConfig.QA_URL);
				startActivity(intent);
				break;

			case R.id.clear_cache:
				// Clears the image loader's disk cache in AppConfig.IMAGE_CACHE_DIR, then shows a
				// short completion message.
				ImageLoader.getInstance().clearDiscCache(AppConfig.IMAGE_CACHE_DIR);
				Tools.showMessage(getApplicationContext(), "清除完成");
				break;
	
			case R.id.logout:
				// Created on the main thread during the click, so the handler is bound to the main
				// looper and handleMessage runs there, not on the logout thread.
				final ExitHandler handler = new ExitHandler(this);
				new Thread() {
					@Override
					public void run() {
						// The handler is only messaged when logout returns true; otherwise nothing
						// further happens and the screen stays open.
						if (XmppService.logout()) {
							handler.sendEmptyMessage(0);
						}
					}
				}.start();
				break;
		}
	}
	
	/**
	 * 注销成功后通知关闭页面并打开登录页
	 */
	private static class ExitHandler extends Handler {
		android.app.Activity context;

		public ExitHandler(android.app.Activity context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			// The local finish broadcast is sent before Login is started.
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.midalia.BLQ.finish"));	
			context.startActivity(new Intent(context, Login.class));
		}
	}

	View.OnClickListener checkedTextViewClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			CheckedTextView ctv = null;
			if (v instanceof CheckedTextView) {
				ctv = (CheckedTextView) v;
				// The state is flipped first and the new checked state is then saved under the key
				// for the clicked view's id, so each tap inverts the stored value.
				ctv.toggle();
			}
			switch (v.getId()) {
			case R.id.voice:
				PreferenceUtils.setBool(AppSetting.this, SettingConfig.STATE_VOICE, ctv.isChecked());
				break;
			case R.id.vibrate:
				PreferenceUtils.setBool(AppSetting.this, SettingConfig.STATE_VIBRATE, ctv.isChecked());
				break;
			case R.id.wifi:
				PreferenceUtils.setBool(AppSetting.this, SettingConfig.STATE_WIFI, ctv.isChecked());
				break;
			}
		}
	};
}
