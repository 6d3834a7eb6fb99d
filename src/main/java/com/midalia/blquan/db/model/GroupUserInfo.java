/*
 * Rows are looked up by friendUid and updated in place with a newer nickname and thumbnail; the
 * table has no account column.
 */
package com.midalia.blquan.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Nickname and thumbnail of a group member (friendUid), shared by every account on the device.
 */
@DatabaseTable(tableName = "groupUserInfo")
public class GroupUserInfo implements Serializable {
	@DatabaseField(generatedId = true)
	private int id;
	/**
	 * Indexed but not unique: a lookup by uid takes the first matching row.
	 */
	@DatabaseField(indexName = "groupUserInfo_friendUid")
	private int friendUid;
	@DatabaseField
	private String nickname;
	@DatabaseField
	private String thumbnail;

	public int getFriendUid() {
		return friendUid;
	}

	public void setFriendUid(int friendUid) {
		this.friendUid = friendUid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
}
