/*
 * ORMLite entity for the recommendGroup table, storing each group's generated id and its name.
 */
package com.midalia.blquan.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 推荐群组
 */
@DatabaseTable(tableName = "recommendGroup")
public class RecGroup {

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public String name;

	public String emptyHint = null;
}
