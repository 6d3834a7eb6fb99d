/*
 * Extends HttpParseResult with an extra string and a list of GroupUser entries.
 */
package com.midalia.blquan.http.response;

import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.model.GroupUser;

import java.util.ArrayList;

public class GroupUserResponse extends HttpParseResult{
    public String extra;
    public ArrayList<GroupUser> list;
}
