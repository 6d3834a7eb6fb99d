/*
 * Request with no fields of its own for the market join path, answered as a plain HttpParseResult.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.HttpParseResult;

/**
 * 拼单
 */
public class MarketJoinRequest extends HttpCommonRequest<HttpParseResult> {

    @Override
    protected String getInterface() {
        return "/market/join";
    }
}
