/*
 * Request for the resend SMS path, answered as HttpParseResult, carrying a caller-set phone and
 * the uid read from Tools when the object is built.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.util.Tools;

/**
 * 重新发送短信验证码
 */
public class ResendSmsRequest extends HttpCommonRequest<HttpParseResult> {

    public String uid = Tools.getUserUid();

    public String phone;

    @Override
    protected String getInterface() {
        return "/user/verify/resendSms";
    }
}
