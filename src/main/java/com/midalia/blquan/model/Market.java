/*
 * Serializable holder of code, msg and extra strings plus a list of MarketItem entries.
 */
package com.midalia.blquan.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 超值推荐
 */
public class Market implements Serializable{
    public String code;
    public String msg;
    public String extra;
    public ArrayList<MarketItem> list;
}
