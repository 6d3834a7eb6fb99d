/*
 * Request for the activity user list path, answered as SignListResponse, with caller-set getType,
 * activityId and extra, and a uid from Tools at construction.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.response.SignListResponse;
import com.midalia.blquan.util.Tools;

/**
 * 报名列表请求
 */
public class SignListRequest extends HttpCommonRequest<SignListResponse> {

    public String uid = Tools.getUserUid();

    public String getType;

    public int activityId;

    public String extra;

    @Override
    protected String getInterface() {
        return "/activity/userList";
    }
}
