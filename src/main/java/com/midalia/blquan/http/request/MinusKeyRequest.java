/*
 * Request for the userinfo deduct-key path through the HttpJsonRequest base, answered as
 * LoveLockResponse, carrying a caller-set type and tagUid.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpJsonRequest;
import com.midalia.blquan.http.response.LoveLockResponse;

/**
 * 扣除钥匙请求
 */
public class MinusKeyRequest extends HttpJsonRequest<LoveLockResponse> {

    public int type;

    public String tagUid;

    @Override
    protected String getInterface() {
        return "/userinfo/deductKey";
    }
}
