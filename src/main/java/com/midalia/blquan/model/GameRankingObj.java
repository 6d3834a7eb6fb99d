/*
 * Holds code, msg, myOrder and gameName strings with a list of GameRankingItem.
 */
package com.midalia.blquan.model;

import java.util.ArrayList;

public class GameRankingObj {

    public String code;
    public String msg;
    public String myOrder;
    public String gameName;
    public ArrayList<GameRankingItem> list;
}
