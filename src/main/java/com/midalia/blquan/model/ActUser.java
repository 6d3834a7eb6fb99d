/*
 * Plain holder of five public string fields, uid included.
 */
package com.midalia.blquan.model;

public class ActUser {
    public String uid;
    public String nickname;
    public String headerIcon;
    public String jobTitle;
    public String industry;
}
