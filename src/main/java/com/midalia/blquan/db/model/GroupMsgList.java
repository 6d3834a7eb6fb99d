/*
 * ORMLite entity for the groupMsgList table, with one row per group conversation for an owner JID;
 * it is Serializable so a row can be passed around whole. Alongside group identity (id, name,
 * icon, state, type) it keeps an unread count and a snapshot of the latest message: its text,
 * timestamp, type and sender uid. Activity summary and activity id columns are stored in the same
 * row. Nothing in the class keeps these fields consistent with the message history, so whatever
 * saves a new message also has to refresh the snapshot and the unread count.
 */
package com.midalia.blquan.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "groupMsgList")
public class GroupMsgList implements Serializable {
	/**
	 * The database assigns this value on insert because generatedId is set.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String myJid;
	/**
	 * The named index lets queries that look up a conversation by group id avoid scanning the
	 * whole table.
	 */
	@DatabaseField(indexName = "groupMsgList_groupId")
	private int groupId;
	@DatabaseField
	private String groupName;
	@DatabaseField
	private String groupIcon;
	@DatabaseField
	private int msgType;
	/**
	 * A plain stored count with no logic attached: raising it for new messages and clearing it
	 * when the conversation is read is left to the caller.
	 */
	@DatabaseField
	private int unread;
	@DatabaseField
	private int groupState;						// 群状态
	@DatabaseField
	private int groupType;						// 群的类型
	/**
	 * This field and the three after it describe only the most recent message; setting one does
	 * not change the others.
	 */
	@DatabaseField
	private String lastMsg;
	@DatabaseField
	private long lastTimestamp;
	@DatabaseField
	private int lastType;						// 最后一条消息的类型
	@DatabaseField
	private int chatType;
	@DatabaseField
	private int lastUid;
	@DatabaseField
	private String summary;						// 活动摘要
	@DatabaseField
	private int activityId;						// 活动id

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public String getMyJid() {
		return myJid;
	}

	public int getChatType() {
		return chatType;
	}

	public void setChatType(int chatType) {
		this.chatType = chatType;
	}

	public void setMyJid(String myJid) {
		this.myJid = myJid;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupIcon() {
		return groupIcon;
	}

	public void setGroupIcon(String groupIcon) {
		this.groupIcon = groupIcon;
	}

	public int getGroupState() {
		return groupState;
	}

	public void setGroupState(int groupState) {
		this.groupState = groupState;
	}

	public int getGroupType() {
		return groupType;
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	public String getLastMsg() {
		return lastMsg;
	}

	public void setLastMsg(String lastMsg) {
		this.lastMsg = lastMsg;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public void setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}

	public int getLastType() {
		return lastType;
	}

	public void setLastType(int lastType) {
		this.lastType = lastType;
	}

	public int getLastUid() {
		return lastUid;
	}

	public void setLastUid(int lastUid) {
		this.lastUid = lastUid;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public int getActivityId() {
		return activityId;
	}

	public void setActivityId(int activityId) {
		this.activityId = activityId;
	}
}
