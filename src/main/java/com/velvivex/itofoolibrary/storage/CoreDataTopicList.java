/*
 * Holds, per baby, the oldest and latest time tags of a topic list in the CoreDataTopicList table,
 * with babyId as primary key so each baby has one row.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "CoreDataTopicList")
public class CoreDataTopicList {

	public CoreDataTopicList() {}

	@DatabaseField(columnName = "babyId", id = true) public int babyId;
	@DatabaseField(columnName = "oldestTimeTag") public Date oldestTimeTag;
	@DatabaseField(columnName = "latestTimeTag") public Date latestTimeTag;
}
