/*
 * Request for the user verify path, answered as HttpParseResult, carrying caller-set verifyType
 * and verifyCode plus the uid read from Tools at construction.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.util.Tools;

public class RegistVerifyRequest extends HttpCommonRequest<HttpParseResult> {

    public String uid = Tools.getUserUid();

    public int verifyType;

    public String verifyCode;

    @Override
    protected String getInterface() {
        return "/user/verify";
    }
}
