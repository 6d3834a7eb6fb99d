/*
 * Extends HttpResponse with string code and msg plus an integer key.
 */
package com.midalia.blquan.http.response;

import com.midalia.blquan.http.HttpResponse;

public class LoveLockResponse extends HttpResponse {
    public String code;
    public String msg;
    public int key;
}
