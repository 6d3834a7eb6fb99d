/*
 * Extends HttpResponse with the fields of one post: id, state, text, author, bbs_type, comment
 * count, creation time, anonymity flag, an attached Trend and its Image list.
 */
package com.midalia.blquan.http.response;

import com.midalia.blquan.http.HttpResponse;
import com.midalia.blquan.model.bbs.Image;
import com.midalia.blquan.model.bbs.Trend;
import com.midalia.blquan.model.bbs.User;

import java.util.ArrayList;

public class NoteDetailResponse extends HttpResponse {
    public int bbs_id;
    public int state;
    public String text;
    public User user;
    public String bbs_type;
    public int comments_count;
    public String created_at;
    public int is_anonymity;
    public Trend trend;
    public ArrayList<Image> images;
}
