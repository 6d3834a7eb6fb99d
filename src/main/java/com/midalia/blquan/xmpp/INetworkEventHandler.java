/*
 * A callback interface with one method, onNetChange, which takes no arguments and returns nothing.
 */
package com.midalia.blquan.xmpp;

public interface INetworkEventHandler {

    public void onNetChange();
}
