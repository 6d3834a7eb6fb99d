/*
 * Serializable holder of one trend entry with an id, text, descript, author, anonymity flag and
 * creation time.
 */
package com.midalia.blquan.model.bbs;

import java.io.Serializable;

public class Trend implements Serializable {

    /**
     * Fixed serial UID; a non-null user is written too, so User must be serializable for that to
     * succeed.
     */
    private static final long serialVersionUID = -5370389066425811824L;

    public int trend_id;
    public String trend_text;
    public String descript;
    public User user;
    public int is_anonymity;
    public String created_at;
}
