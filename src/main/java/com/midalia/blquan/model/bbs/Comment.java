/*
 * Holds one comment: text, replay_text, created_at, an anonymity flag, state, a User and
 * comment_id.
 */
package com.midalia.blquan.model.bbs;

public class Comment {

    public String text;
    public String replay_text;
    public String created_at;
    public int is_anonymity;
    public int state;
    public User user;
    public int comment_id;
}
