/*
 * Plain holder of profile fields, all public and mostly strings; sex is the only field with a
 * non-default start value.
 */
package com.midalia.blquan.model;

public class PersonUser {

    public String uid;
    public String loginEmail;
    public String nickname;
    public String headIcon;
    public String thumbnail;
    public String birthday;
    public String jobTitle;
    public String live;
    /**
     * Starts at -1 instead of the int default 0, so a value never set can be told apart from 0.
     */
    public int sex = -1;
    public String phoneNum;
    public int star;
    public String constellation;
    public String interests;
    public int complete;
    public int state;
    public String jobIndustry;

    public String industry;
    public String schoolName;
    public String companyName;
    public String home;
}
