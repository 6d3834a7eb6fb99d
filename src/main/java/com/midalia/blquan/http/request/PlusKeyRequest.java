/*
 * Request for the userinfo add-key path through the HttpJsonRequest base, answered as
 * LoveLockResponse, with one caller-set type defaulting to 0.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpJsonRequest;
import com.midalia.blquan.http.response.LoveLockResponse;

public class PlusKeyRequest extends HttpJsonRequest<LoveLockResponse> {

    public int type;

    @Override
    protected String getInterface() {
        return "/userinfo/addKey";
    }
}
