/*
 * Holds code, msg and extra strings plus a list of GameItem.
 */
package com.midalia.blquan.model;

import java.util.ArrayList;

public class GameCenterObj {

    public String code;
    public String msg;
    public String extra;
    public ArrayList<GameItem> list;
}
