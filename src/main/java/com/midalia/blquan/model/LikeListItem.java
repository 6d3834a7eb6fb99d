/*
 * Plain holder with integer uid and status plus string fields.
 */
package com.midalia.blquan.model;

import android.view.View;

public class LikeListItem {
    public int uid;
    public String email;
    public String thumbnail;
    public int status;
    public String date;
    public String nickname;
    /**
     * Defaults to View.GONE rather than 0, which is View.VISIBLE.
     */
    public int visibility = View.GONE;
    public String content;

}
