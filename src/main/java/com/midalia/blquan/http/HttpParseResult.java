/*
 * Response base whose code and msg strings are filled by Gson from the JSON keys of the same
 * names.
 */
package com.midalia.blquan.http;

/**
 * 返回数据中含有错误码信息
 *
 */
public class HttpParseResult extends HttpResponse {
	public String code;
    public String msg;
}
