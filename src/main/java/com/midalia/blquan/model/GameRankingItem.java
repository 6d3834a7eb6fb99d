/*
 * Holds user fields and an integer order; score is kept as a string.
 */
package com.midalia.blquan.model;

public class GameRankingItem {

    public String uid;
    public String nickname;
    public String portrait;
    public int order;
    public String score;
}
