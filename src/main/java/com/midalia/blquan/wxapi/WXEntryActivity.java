/*
 * An empty subclass: all of its behaviour comes from WXCallbackActivity.
 */
package com.midalia.blquan.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {


}
