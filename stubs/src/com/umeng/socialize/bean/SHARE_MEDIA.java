/*
 * Stand-in for com.umeng.socialize.bean.SHARE_MEDIA (share SDK, not served): the share platforms.
 * toString() is the platform's lower-case name, the key of checkTokenExpired's result map.
 */
package com.umeng.socialize.bean;

import java.util.Locale;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, SINA, SMS, TENCENT, QZONE, QQ;

	@Override
	public String toString() {
		return name().toLowerCase(Locale.US);
	}
}
