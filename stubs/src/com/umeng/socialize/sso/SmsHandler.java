/*
 * Stand-in for com.umeng.socialize.sso.SmsHandler (share SDK, not served): adds SMS to the share
 * platforms.
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

public class SmsHandler {

	public void addToSocialSDK() {
		UMSocialService.addPlatform(SHARE_MEDIA.SMS);
	}
}
