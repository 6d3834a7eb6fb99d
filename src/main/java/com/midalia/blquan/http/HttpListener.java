/*
 * Callback pair for request outcomes. onSuccess receives either a Gson-parsed response object or,
 * for the post classes, the raw response String.
 */
package com.midalia.blquan.http;

import com.android.volley.VolleyError;

/**
 * 网络请求回调接口，封装了请求成功、失败回调接口
 */
public interface HttpListener{
    
	void onSuccess(Object response);

	void onFail(VolleyError error);
	
}
