/*
 * Request for the activity city list path, answered as CityResponse, carrying only the uid that
 * Tools returns when the object is built.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.response.CityResponse;
import com.midalia.blquan.util.Tools;

/**
 * 活动城市列表请求
 */
public class CityRequest extends HttpCommonRequest<CityResponse> {

    public String uid = Tools.getUserUid();

    @Override
    protected String getInterface() {
        return "/activity/cityList";
    }
}
