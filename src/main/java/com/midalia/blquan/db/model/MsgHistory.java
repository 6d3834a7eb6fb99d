/*
 * Maps one row of the msgHistory table through ORMLite annotations; each row belongs to an account
 * (myJid) and a peer (friendJid), and its generated id gives the storage order that history pages
 * are sorted and cut by. The accessors only copy fields, so any rule on the values lives with the
 * code that writes them.
 */
package com.midalia.blquan.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One stored private chat message. Serializable, so every field added here must also be
 * serializable.
 */
@DatabaseTable(tableName = "msgHistory")
public class MsgHistory implements Serializable {
	/**
	 * Assigned by the database on insert; pages are read newest first by descending id, and older
	 * pages are fetched with ids below the smallest one already shown.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	/**
	 * Indexed for duplicate checks, which match msgId together with myJid.
	 */
	@DatabaseField(indexName = "msgHistory_msgId")
	private String msgId;
	@DatabaseField(indexName = "msgHistory_myJid")
	private String myJid;
	/**
	 * Together with myJid, this selects the rows of one conversation.
	 */
	@DatabaseField(indexName = "msgHistory_friendJid")
	private String friendJid;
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
	@DatabaseField
	private long timestamp;
	@DatabaseField
	private String msgXml;
	@DatabaseField
	private String ext;				// 语音时长等扩展信息
	@DatabaseField
	private int unread;				// 未读(未播放的语音)

	public int getId() {
		return id;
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

	public String getFriendJid() {
		return friendJid;
	}

	public void setFriendJid(String friendJid) {
		this.friendJid = friendJid;
	}

	public int getIsOut() {
		return isOut;
	}

	public void setIsOut(int isOut) {
		this.isOut = isOut;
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

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}
}
