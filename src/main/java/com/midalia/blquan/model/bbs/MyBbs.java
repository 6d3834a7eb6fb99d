package com.midalia.blquan.model.bbs;

import java.util.ArrayList;

/**
 * Reply of the my-posts, my-replies and replies-to-me lists: the user the list is about, the paging
 * cursor and the posts. list is null when the reply has none.
 */
public class MyBbs {

    private User user;
    private String extra;
    private ArrayList<Bbs> list;

    public User getUser() {
        return user;
    }

    public String getExtra() {
        return extra;
    }

    public ArrayList<Bbs> getList() {
        return list;
    }

}
