/*
 * Request for the activity join path, answered as HttpParseResult, carrying a caller-set
 * activityId, which defaults to 0, and the uid that Tools returns at creation.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.util.Tools;

/**
 * 活动报名请求
 */
public class SignRequest extends HttpCommonRequest<HttpParseResult> {

    public int activityId;

    public String uid = Tools.getUserUid();

    @Override
    protected String getInterface() {
        return "/activity/join";
    }
}
