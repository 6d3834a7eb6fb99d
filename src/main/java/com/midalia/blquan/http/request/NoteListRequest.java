/*
 * Request for the post list path on the HttpRequest base, answered as NoteListResponse; get_type
 * starts as "down", while uid and extra start null.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpRequest;
import com.midalia.blquan.http.response.NoteListResponse;

/**
 * 帖子列表请求
 * 命名规则,字段以小写+下划线出现
 */
public class NoteListRequest extends HttpRequest<NoteListResponse> {

    public String uid;

    public String get_type = "down";

    public String extra;

    @Override
    protected String getInterface() {
        return "/bbs/posts/list";
    }
}
