/*
 * Request for the SMS verify path, answered as HttpParseResult, carrying caller-set phone and
 * verifyCode plus the uid read from Tools when the object is created.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.util.Tools;

public class VerifySmsRequest extends HttpCommonRequest<HttpParseResult> {

    public String uid = Tools.getUserUid();

    public String phone;

    public String verifyCode;

    @Override
    protected String getInterface() {
        return "/user/verifySms";
    }

}
