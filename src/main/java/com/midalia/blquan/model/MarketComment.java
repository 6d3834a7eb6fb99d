/*
 * Holds code, msg and extra strings plus a list of MarketCommentItem.
 */
package com.midalia.blquan.model;

import java.util.ArrayList;

public class MarketComment {

    public String code;
    public String msg;
    public String extra;
    public ArrayList<MarketCommentItem> list;
}
