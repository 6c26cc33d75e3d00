/*
 * Maps each baby, as primary key, to a single vaccineId, so a baby has at most one row here.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.field.DatabaseField;

/**
 * 疫苗相关：当前宝宝的疫苗
 */
public class CoreDataVaccineBabyCurrent {

	public CoreDataVaccineBabyCurrent() {
	}

	@DatabaseField(columnName = "babyId", id = true) public int babyId;
	@DatabaseField(columnName = "vaccineId") public int vaccineId;
}
