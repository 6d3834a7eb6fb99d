/*
 * Lets the owner of a BaseRequest act on it after BaseRequest has delivered its response or error.
 */
package com.midalia.blquan.http;

public interface RequestRecycleListener {
    void onRecycle(BaseRequest<?> request);
}
