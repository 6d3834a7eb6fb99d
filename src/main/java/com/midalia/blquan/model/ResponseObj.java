/*
 * Holds status, key and verifyType as integers and uid, code, msg, extra and password as strings.
 */
package com.midalia.blquan.model;

public class ResponseObj {

    public int status;
    public String uid;
    public String code;
    public String msg;
    public String extra;
    public int key;
    public String password;
    public int verifyType;
}
