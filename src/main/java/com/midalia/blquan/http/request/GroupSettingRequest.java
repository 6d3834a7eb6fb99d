/*
 * Request for the group setting path, answered as HttpParseResult, carrying the creation-time uid
 * from Tools plus caller-set groupId and state, which default to 0.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.util.Tools;

/**
 * 群组设置请求
 */
public class GroupSettingRequest extends HttpCommonRequest<HttpParseResult> {

    public String uid = Tools.getUserUid();

    public int groupId;

    public int state;

    @Override
    protected String getInterface() {
        return "/group/setting";
    }
}
