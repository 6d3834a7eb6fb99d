/*
 * ORMLite entity for the config table that stores one account's JID string together with an int
 * first-login flag and an int login status, exposed only through plain getters and setters.
 */
package com.midalia.blquan.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "config")
public class Config {
	/**
	 * Because generatedId is set, the database assigns this value when the row is created, so
	 * callers leave it unset on new objects.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String myJid;
	@DatabaseField
	private int isFirstLogin;			// 是否第一次登录
	@DatabaseField
	private int userStatus;				// 用户的登录状态

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMyJid() {
		return myJid;
	}

	public void setMyJid(String myJid) {
		this.myJid = myJid;
	}

	public int getIsFirstLogin() {
		return isFirstLogin;
	}

	public void setIsFirstLogin(int isFirstLogin) {
		this.isFirstLogin = isFirstLogin;
	}

	public int getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(int userStatus) {
		this.userStatus = userStatus;
	}

}
