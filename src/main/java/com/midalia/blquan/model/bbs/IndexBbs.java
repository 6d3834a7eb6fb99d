/*
 * Groups a list of Bbs posts, a list of Banner entries and an extra string.
 */
package com.midalia.blquan.model.bbs;

import java.util.ArrayList;

public class IndexBbs {

    private ArrayList<Bbs> list;
    private ArrayList<Banner> banners;
    private String extra;

    /**
     * Starts every field non-null, with empty lists and an empty string, so getters return empty
     * values until a setter replaces them; the setters accept null.
     */
    public IndexBbs() {
        super();
        this.list = new ArrayList<Bbs>();
        this.banners = new ArrayList<Banner>();
        this.extra = new String();
    }

    public ArrayList<Bbs> getList() {
        return list;
    }

    public void setList(ArrayList<Bbs> list) {
        this.list = list;
    }

    public ArrayList<Banner> getBanners() {
        return banners;
    }

    public void setBanners(ArrayList<Banner> banners) {
        this.banners = banners;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
