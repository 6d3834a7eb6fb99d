/*
 * Request for the group members path, answered as GroupUserResponse, with caller-set groupId,
 * getType and extra, and a uid taken from Tools at construction.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.response.GroupUserResponse;
import com.midalia.blquan.util.Tools;

public class GroupUserRequest extends HttpCommonRequest<GroupUserResponse> {

    public int groupId;

    public String getType;

    public String extra;

    public String uid = Tools.getUserUid();

    @Override
    protected String getInterface() {
        return "/group/members";
    }
}
