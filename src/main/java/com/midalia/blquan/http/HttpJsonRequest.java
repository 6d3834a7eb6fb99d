/*
 * Sends GET requests to the web server, with the whole request object serialized by Gson into one
 * "data" query parameter. The subclass names its response type by extending
 * HttpJsonRequest<SomeResponse>. addRequest reads that type by reflection, and BaseRequest parses
 * the JSON reply into it. The resource, channel and uid fields are set from Tools when the object
 * is built, so they go out in every payload.
 */
package com.midalia.blquan.http;

import android.util.Log;

import com.google.gson.Gson;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.Tools;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.net.URLEncoder;

/**
 * 所有JSON格式的请求
 */
public abstract class HttpJsonRequest<T extends HttpResponse> implements RequestRecycleListener{

    /**
     * These fields belong to the object Gson serializes in getParams, so they appear inside the
     * "data" JSON.
     */
    protected String resource = Tools.getResource();
    protected String channel = Tools.getChannel();
    public String uid = Tools.getUserUid();

	/**
	 * 判断url是否为空，发起网络请求并解析返回的json串
	 */
	protected void addRequest(HttpListener listener) {
		// The direct superclass must be a parameterized HttpJsonRequest with a concrete type
		// argument; otherwise the cast fails. For example, class FooRequest extends
		// HttpJsonRequest<FooResponse> yields FooResponse.class.
		ParameterizedType pt = (ParameterizedType) getClass()
				.getGenericSuperclass();
		Class<T> clazz = (Class) pt.getActualTypeArguments()[0];
		String url = getUrl();

		if (url == null) {
            Log.e("HttpRequest","request url can not be null");
            return;
		}

		BaseRequest<T> request = new BaseRequest<T>(clazz,listener,url,this);
		Volley.add(request);
	}

	/**
	 * 设置好请求参数,加载网络数据
	 */
	public void send(final HttpListener listener) {
		addRequest(listener);
	}

    @Override
    public void onRecycle(BaseRequest<?> request) {
        if(request!=null){
            request.cancel();
        }
    }


	public void cancel() {
	}

    protected abstract String getInterface();

	protected String getUrl() {
        // For an interface "user/get" the result is WEB_SERVER_URL + "user/get?data=" followed by
        // the URL-encoded JSON of this object.
        String url = AppConfig.WEB_SERVER_URL+getInterface() + "?" + getParams();
        Log.d("-->", url);
		return url;
	}

	protected String getParams() {
        StringBuilder params = new StringBuilder("data=");
        try {
            Gson gson = new Gson();
            // Gson writes the object's non-transient fields, inherited ones included, and by
            // default leaves out fields that are null.
            String jsonStr = gson.toJson(this);
            Log.i("-->", "params = " + jsonStr);
            // If encoding failed, the exception would be printed and only "data=" returned.
            params.append(URLEncoder.encode(jsonStr, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return params.toString();
	}
}
