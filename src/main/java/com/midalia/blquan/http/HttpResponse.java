package com.midalia.blquan.http;

/**
 * <p>网络请求响应的基类<p/>
 *
 */
public class HttpResponse {
}
