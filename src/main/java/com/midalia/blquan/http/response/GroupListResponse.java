/*
 * Extends HttpParseResult with one public list of Group entries.
 */
package com.midalia.blquan.http.response;

import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.model.Group;

import java.util.ArrayList;

public class GroupListResponse extends HttpParseResult {
    public ArrayList<Group> list;
}
