/*
 * Holds code, msg, extra, an integer total and a list of LikeListItem.
 */
package com.midalia.blquan.model;

import java.util.ArrayList;

public class LikeListObj {
    public String code;
    public String msg;
    public String extra;
    public int total;
    public ArrayList<LikeListItem> list;
}
