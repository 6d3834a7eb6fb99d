/*
 * Request for the post not-recommended path, answered as HttpParseResult; uid and list have no
 * defaults and stay null unless the caller assigns them.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.HttpParseResult;

/**
 * 取消推荐请求
 */
public class NotRecommendRequest extends HttpCommonRequest<HttpParseResult> {

    public String uid;

    public String list;

    @Override
    protected String getInterface() {
        return "/bbs/posts/NotRecommended";
    }
}
