/*
 * Holds an integer sex and four string fields, uid included.
 */
package com.midalia.blquan.model;

public class GroupUser {

    public int sex;
    public String uid;
    public String headIcon;
    public String jobTitle;
    public String nickName;
}
