package com.midalia.blquan.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Friend table that DbBase creates; nothing reads or writes it yet.
 */
@DatabaseTable(tableName = "friendList")
public class FriendList {
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String myJid;
	@DatabaseField
	private String friendJid;
}
