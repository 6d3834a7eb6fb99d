/*
 * Stand-in for com.umeng.socialize.weixin.view.WXCallbackActivity (share SDK, not served): the
 * screen WeChat opens to hand back a share's result. No WeChat here, so there is nothing to hand
 * on and it closes at once.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
