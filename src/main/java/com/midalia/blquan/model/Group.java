/*
 * Plain holder whose ids, state and type are integers and the rest strings.
 */
package com.midalia.blquan.model;

public class Group {
    public String groupIcon;
    public String summary;
    public int activityId;
    public String groupName;
    public int groupId;
    public int state;
    public int groupType;
}
