/*
 * Holds one post in private snake_case fields behind camelCase getters and setters; state alone is
 * public and also has accessors. Each accessor reads or writes its field directly with no checks,
 * so getTrend, getUser and getImages hand back the stored objects, and changes made through them
 * show up in this Bbs.
 */
package com.midalia.blquan.model.bbs;

import java.util.ArrayList;

public class Bbs {

    private int bbs_id;
    private String text;
    private String replay_text;
    private String created_at;
    private String comment_at;
    private int comment_id;
    private String bbs_type;
    private int comments_count;
    private int is_anonymity;
    private Trend trend;
    private User user;
    private ArrayList<Image> images;
    private String extra;
    /**
     * Public unlike the other fields, so it can be written directly or through setState; both
     * paths change the same value.
     */
    public int state;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Reads comment_id; the accessor names drop the underscore form, while the fields keep it.
     */
    public int getCommentId() {
        return comment_id;
    }

    public void setCommentId(int comment_id) {
        this.comment_id = comment_id;
    }

    public int getBbsId() {
        return bbs_id;
    }

    public void setBbsId(int bbs_id) {
        this.bbs_id = bbs_id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getReplayText() {
        return replay_text;
    }

    public void setReplayText(String replay_text) {
        this.replay_text = replay_text;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String created_at) {
        this.created_at = created_at;
    }

    public String getCommentAt() {
        return comment_at;
    }

    public void setCommentAt(String comment_at) {
        this.comment_at = comment_at;
    }

    public int getCommentsCount() {
        return comments_count;
    }

    public void setCommentsCount(int comments_count) {
        this.comments_count = comments_count;
    }

    public int getIsAnonymity() {
        return is_anonymity;
    }

    public void setIsAnonymity(int is_anonymity) {
        this.is_anonymity = is_anonymity;
    }

    public String getBbsType() {
        return bbs_type;
    }

    public void setBbsType(String bbs_type) {
        this.bbs_type = bbs_type;
    }

    public Trend getTrend() {
        return trend;
    }

    public void setTrend(Trend trend) {
        this.trend = trend;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Returns the stored list itself, which is null until setImages is called with a list.
     */
    public ArrayList<Image> getImages() {
        return images;
    }

    /**
     * Stores the given reference as is, so later changes to the caller's list also change this
     * post's images.
     */
    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
