/*
 * Maps the userInfo table of user profiles keyed by uid in myJid; rows are read by myJid with the
 * highest id first, so saving a profile again as a new row makes the new one the row returned.
 */
package com.midalia.blquan.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A user's profile as the server sent it; myJid is that user's uid. Put in Bundles, so every
 * field must stay serializable.
 */
@DatabaseTable(tableName = "userInfo")
public class UserInfo implements Serializable {
	@DatabaseField(generatedId = true)
	private int id;
	/**
	 * Indexed because profile lookups filter on this column alone.
	 */
	@DatabaseField(indexName = "userInfo_myJid")
	private String myJid;
	@DatabaseField
	private String nickname;
	@DatabaseField
	private String headicon;
	@DatabaseField
	private String thumbnail;
	@DatabaseField
	private String sex;
	@DatabaseField
	private int star;
	@DatabaseField
	private int state;				// 账号状态, 1 = 已验证
	/**
	 * phoneNum and complete are public as well as columns, so code can change them without going
	 * through the setters.
	 */
	@DatabaseField
	public String phoneNum;
	@DatabaseField
	public int complete;				// 资料是否完善, 1 = 完善

	public String getMyJid() {
		return myJid;
	}

	public void setMyJid(String myJid) {
		this.myJid = myJid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHeadicon() {
		return headicon;
	}

	public void setHeadicon(String headicon) {
		this.headicon = headicon;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setStar(int star) {
		this.star = star;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getComplete() {
		return complete;
	}

	public void setComplete(int complete) {
		this.complete = complete;
	}
}
