/*
 * Request with no fields of its own for the userinfo key path, sent through the HttpJsonRequest
 * base and answered as LoveLockResponse.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpJsonRequest;
import com.midalia.blquan.http.response.LoveLockResponse;

public class KeyCountRequest extends HttpJsonRequest<LoveLockResponse> {
    @Override
    protected String getInterface() {
        return "/userinfo/key";
    }
}
