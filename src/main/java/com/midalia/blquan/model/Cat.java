/*
 * Plain holder of an integer id and a string title.
 */
package com.midalia.blquan.model;

public class Cat {

    public int id;
    public String title;
}
