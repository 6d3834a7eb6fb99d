/*
 * Holds marketId, commentCount, site, img, title and desc, plus uid and nickname.
 */
package com.midalia.blquan.model;

public class MarketItem {

    public int marketId;
    public int commentCount;
    public String site;
    public String img;
    public String title;
    public String desc;

    public int uid;
    public String nickname;
}
