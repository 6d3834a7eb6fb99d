/*
 * Request for the post detail path on the HttpRequest base, answered as NoteDetailResponse; bbs_id
 * starts at 88 until the caller replaces it.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpRequest;
import com.midalia.blquan.http.response.NoteDetailResponse;

/**
 * 帖子详情请求
 * 命名规则,字段以小写+下划线出现
 */
public class NoteDetailRequest extends HttpRequest<NoteDetailResponse> {

    public int bbs_id = 88;

    public String uid;

    @Override
    protected String getInterface() {
        return "/bbs/posts/detail";
    }
}
