/*
 * Builds GET requests from the public fields of the concrete request object and queues them on the
 * shared Volley queue. addRequest reads the response type T from the subclass's generic
 * superclass, and BaseRequest parses the JSON reply into it. This class is its own recycle
 * listener, so each request is cancelled once its result has been delivered.
 */
package com.midalia.blquan.http;

import android.util.Log;

import com.midalia.blquan.util.AppConfig;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.net.URLEncoder;

/**
 * 所有GET请求的基础父类，参数取自子类的public字段
 *
 */
public abstract class HttpRequest<T extends HttpResponse> implements RequestRecycleListener{

	/**
	 * 判断url是否为空，发起网络请求并解析返回的json串
	 */
	protected void addRequest(HttpListener listener) {
		ParameterizedType pt = (ParameterizedType) getClass().getGenericSuperclass();
		// Requires a subclass that directly extends HttpRequest<SomeResponse>; any other shape
		// makes the ParameterizedType cast fail.
		Class<T> clazz = (Class) pt.getActualTypeArguments()[0];
		String url = getUrl(); // url = host + 接口 + 参数串

		if (url == null) {
			Log.e("HttpRequest","request url can not be null");
			return;
		}

		BaseRequest<T> request = new BaseRequest<T>(clazz,listener,url,this); // 自定义Request对象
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

    /**
     * Overridable host; HttpCommonRequest replaces it with the API server address.
     */
    protected String getHost(){
        return AppConfig.BBS_SERVER_URL;
    }

    protected abstract String getInterface();

	protected String getUrl() {
		String url = getHost()+getInterface() + getParams();
		Log.d("-->", url);
		return url;
	}

    @SuppressWarnings("rawtypes")
	protected String getParams() {
		StringBuilder params = new StringBuilder("?");
		Class cls = this.getClass();
		// getFields returns every public field, inherited and static ones included, in no
		// guaranteed order. For example, public String id = "5" and public Integer page = null
		// give "?id=5&", because null values are skipped.
		Field[] fields = cls.getFields();
        try {
        if(fields != null && fields.length>0){
        	String charSet = "UTF-8";

    		for (int i = 0; i < fields.length; i++) {
    			Field field = fields[i];
    			String key = field.getName();
				Object value = field.get(this);
				if (value != null) {
					params.append(key).append("=")
							.append(URLEncoder.encode(value.toString(), charSet))
							.append("&");
				}
    		}
    		
        }else{
        	// A class with no public fields gets an empty string, so the URL is host + interface
        	// with no "?".
        	return "";
        }
		} catch (Exception e) {
			e.printStackTrace();
			// Any reflection or encoding failure drops all parameters rather than sending a
			// partial query.
			return "";
		}
		return params.toString();
	}

}
