/*
 * Serializable holder of three private fields, read and written through camelCase getters and
 * setters over the snake_case field names with no checks.
 */
package com.midalia.blquan.model.bbs;

import java.io.Serializable;

public class Banner implements Serializable {

    /**
     * Fixed so Java deserialization still accepts stored instances after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1436910431377551336L;

    private String adv_target;
    private int adv_type;
    private String adv_image;

    public int getAdvType() {
        return adv_type;
    }

    public void setAdvType(int adv_type) {
        this.adv_type = adv_type;
    }

    public String getAdvImage() {
        return adv_image;
    }

    public void setAdvImage(String adv_image) {
        this.adv_image = adv_image;
    }

    public String getAdvTarget() {
        return adv_target;
    }

    public void setAdvTarget(String adv_target) {
        this.adv_target = adv_target;
    }
}
