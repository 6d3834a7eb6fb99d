/*
 * Request for the resend email path, answered as HttpParseResult.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.util.Tools;

/**
 * 重新发送邮箱验证
 */
public class ResendEmailRequest extends HttpCommonRequest<HttpParseResult> {

    /**
     * Both uid and username are read from Tools when the object is created, so the caller sets
     * nothing.
     */
    public String uid = Tools.getUserUid();

    public String username = Tools.getUserLoginEmail();

    @Override
    protected String getInterface() {
        return "/user/verify/resendEmail";
    }
}
