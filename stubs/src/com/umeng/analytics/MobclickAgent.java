/*
 * Stand-in for com.umeng.analytics.MobclickAgent (analytics SDK; the served 6.x lacks
 * updateOnlineConfig): there is no analytics service here, so the calls do nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	/** Fetched the service's online parameters; none here. */
	public static void updateOnlineConfig(Context context) {
	}
}
