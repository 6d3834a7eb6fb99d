/*
 * Request for the user info path, answered as UserInfoResponse; type and reqUid are set by the
 * caller, while uid comes from Tools at creation.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.response.UserInfoResponse;
import com.midalia.blquan.util.Tools;

/**
 * 获得用户信息
 */
public class UserInfoRequest extends HttpCommonRequest<UserInfoResponse> {

    public int type;

    public String reqUid;

    public String uid = Tools.getUserUid();

    @Override
    protected String getInterface() {
        return "/user/userinfo";
    }
}
