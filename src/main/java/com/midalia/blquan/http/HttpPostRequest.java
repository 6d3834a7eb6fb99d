/*
 * Sends POST requests to the BBS server on an AsyncTask, without Volley. send(listener) posts to a
 * URL built from the optional params map. send(params, listener) posts a multipart body. Both
 * deliver the raw response string to the listener on the main thread, or a VolleyError carrying
 * the exception message.
 */
package com.midalia.blquan.http;

import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.VolleyError;
import com.midalia.blquan.http.multipart.MultipartRequestParams;
import com.midalia.blquan.util.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 所有POST请求的基础父类
 *
 */
public abstract class HttpPostRequest<T extends HttpResponse> {
	
	/**
	 * Optional map encoded into the URL by getParams; it must be set before send(listener) for its
	 * entries to be included.
	 */
	private Map<String,String> params = null;

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    /**
     * 对外提供post请求，请用multipart
     * @param params
     * @param listener
     */
    protected void addRequest(final MultipartRequestParams params, final HttpListener listener) {
    	// getUrl here is host + interface only; the multipart path does not append the params map.
    	final String url = getUrl();
		if (url == null) {
			Log.e("HttpPostRequest","request url can not be null");
			return;
		}
        new AsyncTask<Integer, Integer, Exception>(){
        	String result = "";

			@Override
			protected Exception doInBackground(Integer... unused) {
				try {
					result += HttpClient.post(url,params); // post 异步请求
				} catch (Exception e) {
					return e;
				}
				Log.i("发帖", result);
				return null;
			}

			@Override
			protected void onPostExecute(Exception e) {
				if(e==null){
    				listener.onSuccess(result);
				}else{
	    			listener.onFail(new VolleyError(e.getMessage()));
				}
			}
			
		}.execute(0);
    }
    
    protected void postRequest(final HttpListener listener) {
    	// For example, params {"a": "1 2"} make the URL host + interface + "?a=1+2&". With no map
    	// set, the URL ends in "?".
    	final String url = getUrl() + getParams();
        new AsyncTask<Integer, Integer, Exception>(){
        	String result = "";

			@Override
			protected Exception doInBackground(Integer... unused) {
				try {
					// The body carries nothing of its own; the data travels only in the query
					// string built above.
					result += HttpClient.post(url); // post 异步请求
				} catch (Exception e) {
					return e;
				}
				Log.i("评论", result);
				return null;
			}

			@Override
			protected void onPostExecute(Exception e) {
				// Runs on the main thread after doInBackground, so listener code may touch views.
				if(e==null){
    				listener.onSuccess(result);
				}else{
	    			listener.onFail(new VolleyError(e.getMessage()));
				}
			}
			
		}.execute(0);
    }

	public void send(final HttpListener listener) {
		postRequest(listener);
	}

    public void send(final MultipartRequestParams params,final HttpListener listener) {
        addRequest(params,listener);
    }

    protected abstract String getInterface();

	protected String getUrl() {
		return getHost()+getInterface();
	}

	protected String getParams() {
		// Each entry becomes key=value&, with only the value URL-encoded and the trailing "&"
		// kept.
		StringBuilder params = new StringBuilder("?");

		if (this.params != null) {
			for (Map.Entry<String, String> entry : this.params.entrySet()) {
				try {
					params.append(entry.getKey()).append("=")
							.append(URLEncoder.encode(entry.getValue(), "UTF-8"))
							.append("&");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return params.toString();
	}

    /**
     * Default host; subclasses may override it to post elsewhere.
     */
    protected String getHost(){
        return AppConfig.BBS_SERVER_URL;
    }
}
