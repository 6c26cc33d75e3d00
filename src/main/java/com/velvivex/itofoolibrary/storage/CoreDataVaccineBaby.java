/*
 * Links a baby to a vaccine, one row per link under a generated id, so the same pair may appear
 * more than once.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.field.DatabaseField;

/**
 * 疫苗相关：已经注射宝宝的疫苗
 */
public class CoreDataVaccineBaby {

	public CoreDataVaccineBaby() {
	}

	@DatabaseField(generatedId = true, columnName = "id") public int id;
	@DatabaseField(columnName = "babyId") public int babyId;
	@DatabaseField(columnName = "vaccineId") public int vaccineId;
}
