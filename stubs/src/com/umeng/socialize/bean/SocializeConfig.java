/*
 * Stand-in for com.umeng.socialize.bean.SocializeConfig (share SDK, not served): the share
 * service's settings as the app makes them. They only configured the SDK's own share board, which
 * the app never opens, so they are just kept.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.SinaSsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocializeConfig {

	private boolean simCheck = true;
	private final List<SHARE_MEDIA> platformOrder = new ArrayList<SHARE_MEDIA>();
	private final List<SHARE_MEDIA> removed = new ArrayList<SHARE_MEDIA>();
	private SinaSsoHandler ssoHandler;
	private String sinaCallbackUrl;

	public void enableSIMCheck(boolean enable) {
		simCheck = enable;
	}

	public void setPlatformOrder(SHARE_MEDIA... platforms) {
		platformOrder.clear();
		platformOrder.addAll(Arrays.asList(platforms));
	}

	public void removePlatform(SHARE_MEDIA... platforms) {
		removed.addAll(Arrays.asList(platforms));
	}

	public void setSsoHandler(SinaSsoHandler handler) {
		ssoHandler = handler;
	}

	public void setSinaCallbackUrl(String url) {
		sinaCallbackUrl = url;
	}
}
