/*
 * Request for the activity list path, answered as ActstResponse, with category and city ids,
 * getType and extra set by the caller.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.response.ActstResponse;
import com.midalia.blquan.util.Tools;

/**
 * 发现活动列表请求
 */
public class ActsRequest extends HttpCommonRequest<ActstResponse> {

    public int categoryId;

    public int cityId;

    public String getType;

    public String extra;

    /**
     * Read from Tools at construction, so a request built before a user change keeps the old uid.
     */
    public String uid = Tools.getUserUid();

    @Override
    protected String getInterface() {
        return "/activity/list";
    }
}
