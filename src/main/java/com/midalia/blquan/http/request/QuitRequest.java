/*
 * Request for the activity quit path, answered as QuitResponse, carrying a caller-set activityId
 * and the uid that Tools returns when the object is built.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.response.QuitResponse;
import com.midalia.blquan.util.Tools;

/**
 * 取消报名
 */
public class QuitRequest extends HttpCommonRequest<QuitResponse>{

    public String uid = Tools.getUserUid();

    public int activityId;

    @Override
    protected String getInterface() {
        return "/activity/quit";
    }
}
