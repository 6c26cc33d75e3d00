/*
 * Stores one count per baby in the CoreDataTopicListCount table, with babyId as primary key so
 * each baby has at most one row.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "CoreDataTopicListCount")
public class CoreDataTopicListCount {

	public CoreDataTopicListCount() {}

	@DatabaseField(columnName = "babyId", id = true) public int babyId;
	@DatabaseField(columnName = "count") public int count;
}
