/*
 * Request for the group list path, answered as GroupListResponse, carrying only the uid that Tools
 * returns when the object is created.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.response.GroupListResponse;
import com.midalia.blquan.util.Tools;

public class GroupListRequest extends HttpCommonRequest<GroupListResponse> {

    public String uid = Tools.getUserUid();

    @Override
    protected String getInterface() {
        return "/group/list";
    }
}
