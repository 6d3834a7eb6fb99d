/*
 * Stand-in for com.umeng.socialize.sso.SinaSsoHandler (share SDK, not served): adds Sina Weibo to
 * the share platforms. Its single sign-on needs the Weibo app, which is not here, so no
 * authorization ever comes back through authorizeCallBack.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

public class SinaSsoHandler {

	public void addToSocialSDK() {
		UMSocialService.addPlatform(SHARE_MEDIA.SINA);
	}

	/** The result of the Weibo app's sign-on activity; none is started here. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
