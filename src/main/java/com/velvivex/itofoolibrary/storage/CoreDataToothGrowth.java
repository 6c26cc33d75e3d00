/*
 * Records, one ToothGrowth row each, that a given tooth of a given baby grew on a given date,
 * under a database-generated id.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "ToothGrowth")
public class CoreDataToothGrowth {

	public CoreDataToothGrowth() {}

	/**
	 * id is left unset, so the database assigns it when the row is inserted.
	 */
	public CoreDataToothGrowth(int babyId, int tooithId, Date date) {
		this.babyId = babyId;
		this.toothId = tooithId;
		this.growthDate = date;
	}

	@DatabaseField(generatedId = true, columnName = "id") public int id;
	@DatabaseField(columnName = "babyId") public int babyId;
	@DatabaseField(columnName = "toothId") public int toothId;
	@DatabaseField(columnName = "growthDate") public Date growthDate;
}
