/*
 * Holds username, password, channel, image and resource strings with integer type and verifyType.
 */
package com.midalia.blquan.model;

public class LoginObj {

    public String username;
    public String password;
    public String channel;
    public int type;
    public String image;
    public int verifyType;
    public String resource;
}
