/*
 * Holds a thumbnail and an original picture string in private fields, read and written through
 * camelCase accessors with no checks.
 */
package com.midalia.blquan.model.bbs;

public class Image {

    private String thumbnail_pic;
    private String original_pic;

    public String getThumbnailPic() {
        return thumbnail_pic;
    }

    public void setThumbnailPic(String thumbnail_pic) {
        this.thumbnail_pic = thumbnail_pic;
    }

    public String getOriginalPic() {
        return original_pic;
    }

    public void setOriginalPic(String original_pic) {
        this.original_pic = original_pic;
    }
}
