/*
 * Sends multipart posts to the API server on an AsyncTask. It extends HttpRequest and overrides
 * only the host. The URL therefore still carries the query string built from the subclass's public
 * fields. The listener receives the raw response string; the type T is not used to parse it.
 */
package com.midalia.blquan.http;

import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.VolleyError;
import com.midalia.blquan.http.multipart.MultipartRequestParams;
import com.midalia.blquan.util.AppConfig;

/**
 * 以multipart方式post到API服务器的请求基类
 *
 */
public abstract class HttpCommonRequest<T extends HttpParseResult> extends HttpRequest<T> {

    /**
     * 对外提供post请求，请用multipart
     * @param params
     * @param listener
     */
    protected void addRequest(final MultipartRequestParams params, final HttpListener listener) {
        // The inherited getUrl is host + interface + the field query string, so here it starts
        // with the API server address.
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
                    // Runs on a background thread. An exception is returned rather than thrown,
                    // and onPostExecute turns it into a VolleyError on the main thread.
                    result += HttpClient.post(url,params);
                } catch (Exception e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception e) {
                if(e==null){
                    // The listener gets the response text as a String, not an HttpResponse
                    // subclass.
                    listener.onSuccess(result);
                }else{
                    listener.onFail(new VolleyError(e.getMessage()));
                }
            }

        }.execute(0);

    }

    /**
     * 设置好请求参数,加载网络数据
     */
    public void send(final MultipartRequestParams params,final HttpListener listener) {
        addRequest(params,listener);
    }

    @Override
    protected String getHost() {
        return AppConfig.API_SERVER_URL;
    }
}
