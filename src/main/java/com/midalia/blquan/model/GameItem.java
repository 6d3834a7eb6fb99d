/*
 * Serializable holder of string fields; mapping is an Object, so whatever it holds must also be
 * serializable.
 */
package com.midalia.blquan.model;

import java.io.Serializable;

public class GameItem implements Serializable{

    public String id;
    public String name;
    public String share;
    public String icon;
    public String summary;
    public String url;
    public Object mapping;
}
