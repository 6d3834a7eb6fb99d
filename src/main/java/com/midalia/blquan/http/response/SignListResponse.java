/*
 * Extends HttpParseResult with an extra string, a list of ActUser entries and an integer total.
 */
package com.midalia.blquan.http.response;

import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.model.ActUser;

import java.util.ArrayList;

public class SignListResponse extends HttpParseResult {
    public String extra;
    public ArrayList<ActUser> list;
    public int total;
}
