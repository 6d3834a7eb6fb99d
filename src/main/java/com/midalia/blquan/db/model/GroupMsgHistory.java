/*
 * ORMLite entity for the groupMsgHistory table, with one row per message in a group chat; it is
 * Serializable so a whole row can be passed around as one object. Owner JID, sender, group id,
 * direction, type codes, text, image reference, date string, numeric timestamp, raw XML, extra
 * data and an unread marker are stored as flat columns. The class holds no logic: every field is
 * read and written only through plain accessors. Lookups by message id, owner JID and group id can
 * use the three named indexes declared on those columns.
 */
package com.midalia.blquan.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "groupMsgHistory")
public class GroupMsgHistory implements Serializable {
	/**
	 * Filled in by the database on insert because generatedId is set; a fresh object keeps 0 until
	 * it is stored.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField(indexName = "groupMsgHistory_msgId")
	private String msgId;
	/**
	 * The initializer means a newly built message starts at 0 unless setIsSuccess is called before
	 * it is saved.
	 */
	@DatabaseField
	private int isSuccess = 0;  // 消息发送状态
	@DatabaseField(indexName = "groupMsgHistory_myJid")
	private String myJid;
	/**
	 * Unlike myJid this is an int column, so a sender id has to be converted before it is stored
	 * here.
	 */
	@DatabaseField
	private int friendJid;
	@DatabaseField(indexName = "groupMsgHistory_groupId")
	private int groupId;
	@DatabaseField
	private int isOut;				// 是否为自己发出
	@DatabaseField
	private int msgType;
	@DatabaseField
	private int chatType;				// 消息类型
	@DatabaseField
	private int itemType;
	@DatabaseField
	private String content;
	@DatabaseField
	private String bigImg;
	@DatabaseField
	private String chatDate;
	/**
	 * Stored as a long next to the chatDate string, which gives a numeric column that can be
	 * compared or sorted directly.
	 */
	@DatabaseField
	private long timestamp;
	@DatabaseField
	private String msgXml;
	@DatabaseField
	private String ext;
	@DatabaseField
	private int unread;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public String getMyJid() {
		return myJid;
	}
	public void setMyJid(String myJid) {
		this.myJid = myJid;
	}
	public int getFriendJid() {
		return friendJid;
	}
	public void setFriendJid(int friendJid) {
		this.friendJid = friendJid;
	}
	public int getGroupId() {
		return groupId;
	}
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	public int getIsOut() {
		return isOut;
	}
	public void setIsOut(int isOut) {
		this.isOut = isOut;
	}
	public int getIsSuccess() {
		return isSuccess;
	}
	public void setIsSuccess(int isSuccess) {
		this.isSuccess = isSuccess;
	}
	public int getMsgType() {
		return msgType;
	}
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}
	public int getChatType() {
		return chatType;
	}

	public void setChatType(int chatType) {
		this.chatType = chatType;
	}
	public int getItemType() {
		return itemType;
	}
	public void setItemType(int itemType) {
		this.itemType = itemType;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getBigImg() {
		return bigImg;
	}
	public void setBigImg(String bigImg) {
		this.bigImg = bigImg;
	}
	public String getChatDate() {
		return chatDate;
	}
	public void setChatDate(String chatDate) {
		this.chatDate = chatDate;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getMsgXml() {
		return msgXml;
	}
	public void setMsgXml(String msgXml) {
		this.msgXml = msgXml;
	}
	public String getExt() {
		return ext;
	}
	public void setExt(String ext) {
		this.ext = ext;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	public int getUnread() {
		return unread;
	}
}
