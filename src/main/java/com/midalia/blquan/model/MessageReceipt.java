/*
 * Holds a type string, a msgId string and an integer groupId.
 */
package com.midalia.blquan.model;

public class MessageReceipt {
    public String type;
    public String msgId;
    public int groupId;
}
