/*
 * Extends HttpResponse with one public list of Bbs posts.
 */
package com.midalia.blquan.http.response;

import com.midalia.blquan.http.HttpResponse;
import com.midalia.blquan.model.bbs.Bbs;

import java.util.ArrayList;

public class NoteListResponse extends HttpResponse {
    public ArrayList<Bbs> list;
}
