/*
 * Plain holder of an integer id and a name string.
 */
package com.midalia.blquan.model;

/**
 * 城市
 */
public class City {

    public int id;
    public String name;
}
