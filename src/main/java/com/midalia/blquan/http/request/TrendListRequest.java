/*
 * Request for the trend category path, answered as TrendListResponse, with caller-set get_type and
 * extra beside the uid that Tools returns when the object is built.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.response.TrendListResponse;
import com.midalia.blquan.util.Tools;

public class TrendListRequest extends HttpCommonRequest<TrendListResponse> {

    public String uid = Tools.getUserUid();

    public String get_type;

    public String extra;

    @Override
    protected String getInterface() {
        return "/bbs/trend/category";
    }
}
