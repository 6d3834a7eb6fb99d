/*
 * One comment entry with ids, a count, text, replay_text, creation time, state, an anonymity flag
 * and a bbs User.
 */
package com.midalia.blquan.model;

import com.midalia.blquan.model.bbs.User;

public class MarketCommentItem {

    public int comment_id;
    public int marketId;
    public int comment_count;
    public String text;
    public String replay_text;
    public String created_at;
    public int state;
    public int is_anonymity;
    public User user;
}
