/*
 * Plain holder with public fields; fee is a float, while time and delay are kept as strings.
 */
package com.midalia.blquan.model;

public class Act {
    public int id;
    public String title;
    public String desc;
    public String img;
    public String time;
    public String addr;
    public float fee;
    public int userCount;
    public int status;
    public String delay;
}
