/*
 * Runs one Volley GET whose JSON body Gson turns into the class given at construction. The result
 * or error goes to an HttpListener. After either outcome, the request calls its
 * RequestRecycleListener with itself, then clears its listener and class references. HttpRequest
 * and HttpJsonRequest pass themselves as that recycle listener, and their onRecycle cancels the
 * delivered request.
 */
package com.midalia.blquan.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

/**
 * 基础数据请求，解析响应结果，并通过回调接口将结果或失败信息返回到UI
 */
public class BaseRequest<T> extends Request<T> {

	private HttpListener httpListener;
	private Class<T> mClass;
    private RequestRecycleListener recycleListener;

    public BaseRequest(Class<T> clazz, HttpListener listener, String url, RequestRecycleListener requestRecycleListener) {
        // No Volley error listener is given to the superclass, because failures are routed through
        // the overridden deliverError.
        super(Request.Method.GET, url, null);
        recycleListener = requestRecycleListener;
        this.httpListener = listener;
        mClass = clazz;
	}

	@Override
	protected Response<T> parseNetworkResponse(
			NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header; Volley's parser falls back to
			// ISO-8859-1 when none is given.
			String jsonStr = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			T result = new Gson().fromJson(jsonStr,
					mClass);
			// Cache headers from the response let Volley's cache keep or expire the entry as the
			// server directs.
			return Response.success(result,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(response));
		}
	}

	@Override
	protected void deliverResponse(T response) {
        if (httpListener != null) {
            httpListener.onSuccess(response);
        }
        if (recycleListener != null) {
            recycleListener.onRecycle(this);
        }
        // References are dropped after delivery. The null checks above mean a second delivery
        // would reach no listener.
        mClass = null;
        httpListener = null;
        recycleListener = null;
	}

    @Override
	public void deliverError(VolleyError error) {
		if (httpListener != null) {
			httpListener.onFail(error);
		}
        if (recycleListener != null) {
            recycleListener.onRecycle(this);
        }
        mClass = null;
		httpListener = null;
        recycleListener = null;
	}


}
