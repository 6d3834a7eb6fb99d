/*
 * Request for the activity category path, answered as ActCatResponse, whose only field is the uid
 * read from Tools when the object is created.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.response.ActCatResponse;
import com.midalia.blquan.util.Tools;

/**
 * 活动分类请求
 */
public class ActCatRequest extends HttpCommonRequest<ActCatResponse> {

    public String uid = Tools.getUserUid();

    @Override
    protected String getInterface() {
        return "/activity/category";
    }
}
