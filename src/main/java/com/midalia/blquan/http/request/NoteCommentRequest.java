/*
 * Request for the comment list path on the HttpRequest base, answered as NoteCommentResponse; its
 * fields use lower case with underscores, and none have defaults.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpRequest;
import com.midalia.blquan.http.response.NoteCommentResponse;

/**
 * 帖子评论列表请求
 */
public class NoteCommentRequest extends HttpRequest<NoteCommentResponse> {

    public int bbs_id;

    public String uid;

    public String get_type;

    public String extra;

    public int order_type;

    @Override
    protected String getInterface() {
        return "/bbs/comment/list";
    }
}
