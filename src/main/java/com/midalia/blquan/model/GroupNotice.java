/*
 * Holds three strings: msg, code and checkMsg.
 */
package com.midalia.blquan.model;

public class GroupNotice {
    public String msg;
    public String code;
    public String checkMsg;
}
