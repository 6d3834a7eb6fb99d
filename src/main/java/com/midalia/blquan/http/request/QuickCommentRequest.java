/*
 * Posts a comment; the isMarket flag given at construction picks both the path and the host.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpPostRequest;
import com.midalia.blquan.http.HttpResponse;
import com.midalia.blquan.util.AppConfig;

/**
 * 快捷评论请求
 */
public class QuickCommentRequest extends HttpPostRequest<HttpResponse> {

    /**
     * Private and set only in the constructor, so one object always targets a single endpoint.
     */
    private boolean isMarket;

    public QuickCommentRequest(boolean isMarket) {
        this.isMarket = isMarket;
    }

    @Override
    protected String getInterface() {
        return isMarket ? "/market/comment/add" : "/bbs/comment/add";
    }

    /**
     * true gives "/market/comment/add" on AppConfig.API_SERVER_URL, false gives "/bbs/comment/add"
     * on AppConfig.BBS_SERVER_URL, so path and host never mix.
     */
    @Override
    protected String getHost() {
        return isMarket ? AppConfig.API_SERVER_URL : AppConfig.BBS_SERVER_URL;
    }
}
