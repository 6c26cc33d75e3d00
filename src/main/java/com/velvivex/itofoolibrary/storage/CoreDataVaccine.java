/*
 * Describes one vaccine, keyed by vaccineId, with country and region codes and their descriptions;
 * having no @DatabaseTable annotation, ORMLite derives its table name from the class.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.field.DatabaseField;

/**
 * 疫苗相关： 苗库所有苗的信息
 */

public class CoreDataVaccine {

	public CoreDataVaccine() {
	}

	@DatabaseField(columnName = "vaccineId", id = true) public int vaccineId;
	@DatabaseField(columnName = "countryCode") public String countryCode;
	@DatabaseField(columnName = "countryCodeDesc") public String countryCodeDesc;
	@DatabaseField(columnName = "regionCode") public String regionCode;
	@DatabaseField(columnName = "regionCodeDesc") public String regionCodeDesc;
}
