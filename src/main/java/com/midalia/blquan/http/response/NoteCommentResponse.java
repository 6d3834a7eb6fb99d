/*
 * Extends HttpResponse with code and msg strings, an integer comment count, an extra string and a
 * list of Comment entries.
 */
package com.midalia.blquan.http.response;

import com.midalia.blquan.http.HttpResponse;
import com.midalia.blquan.model.bbs.Comment;

import java.util.ArrayList;

public class NoteCommentResponse extends HttpResponse {
    public String code;
    public String msg;
    public int comments_count;
    public String extra;
    public ArrayList<Comment> list;
}
