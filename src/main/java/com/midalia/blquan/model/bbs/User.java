package com.midalia.blquan.model.bbs;

import java.io.Serializable;

/**
 * Author of a post or comment. header_pic is "NONE" when the user has no portrait.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uid;
    private String name;
    private String header_pic;

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getHeaderPic() {
        return header_pic;
    }

}
