/*
 * Request with no fields of its own for the post add path, built on HttpPostRequest and answered
 * as HttpResponse.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpPostRequest;
import com.midalia.blquan.http.HttpResponse;

/**
 * 发帖请求
 */
public class PublishNoteRequest extends HttpPostRequest<HttpResponse> {

    @Override
    protected String getInterface() {
        return "/bbs/posts/add";
    }
}
