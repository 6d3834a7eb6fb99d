/*
 * Request for the admin post delete path, answered as HttpParseResult; uid and list have no
 * defaults and stay null unless the caller sets them.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.HttpParseResult;

/**
 * 删除帖子请求
 */
public class AdminDeletePostRequest extends HttpCommonRequest<HttpParseResult> {

    public String uid;

    public String list;

    @Override
    protected String getInterface() {
        return "/bbs/posts/adminDelete";
    }
}
