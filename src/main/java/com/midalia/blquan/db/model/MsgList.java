/*
 * Plain ORMLite columns with no id accessor, so rows are found and changed through myJid and
 * friendJid. Nickname and portrait are copied in when the peer's profile is refreshed, and the
 * latest-message fields, unread count and lastTimestamp describe the row shown in the conversation
 * list.
 */
package com.midalia.blquan.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One row per private conversation of an account (myJid) with friendJid, holding the latest
 * message shown in the list. Serializable, so new fields must be serializable too.
 */
@DatabaseTable(tableName = "msgList")
public class MsgList implements Serializable {
	@DatabaseField(generatedId = true)
	private int id;
	/**
	 * friendJid has no index of its own; lookups filter on both columns.
	 */
	@DatabaseField(indexName = "msgList_myJid")
	private String myJid;
	@DatabaseField
	private String friendJid;
	@DatabaseField
	private String nickname;
	@DatabaseField
	private String portraitUrl;
	@DatabaseField
	private int msgType;
	@DatabaseField
	private int chatType;
	/**
	 * Cleared to 0 by an update matching myJid and friendJid, which leaves the rest of the row as
	 * it is.
	 */
	@DatabaseField
	private int unread;				// 未读消息数
	@DatabaseField
	private String lastMsg;
	@DatabaseField
	private int lastType;				// 最后一条消息的类型
	/**
	 * Sort key of the conversation list, largest first, so the most recent conversation comes
	 * first.
	 */
	@DatabaseField
	private long lastTimestamp;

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

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPortraitUrl() {
		return portraitUrl;
	}

	public void setPortraitUrl(String portraitUrl) {
		this.portraitUrl = portraitUrl;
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

	public int getLastType() {
		return lastType;
	}

	public void setLastType(int lastType) {
		this.lastType = lastType;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public void setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}
}
