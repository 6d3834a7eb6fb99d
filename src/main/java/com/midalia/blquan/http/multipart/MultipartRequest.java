/*
 * Logs the posting address under one tag, both to the Android log and through LogHelper's file
 * log, when the object is constructed.
 */
package com.midalia.blquan.http.multipart;

import android.util.Log;

import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.util.LogHelper;

/**
 * 发帖请求, 仅记录请求地址
 */
public class MultipartRequest {

    public MultipartRequest(String url, MultipartRequestParams params, HttpListener mResponseListener) {
        Log.i("发帖", url);
        LogHelper.logFile("发帖", url);
    }
}
