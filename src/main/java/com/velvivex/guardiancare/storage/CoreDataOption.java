/*
 * Persists a named option identified by type and optionId, with a row id assigned by the database.
 * ORMLite reads and writes type, optionId and name through their getters and setters.
 */
package com.velvivex.guardiancare.storage;

import com.j256.ormlite.field.DatabaseField;

public class CoreDataOption {

	@DatabaseField(generatedId = true)
	int     id;
	
	@DatabaseField(columnName = "type", useGetSet = true)
	private int type;

	@DatabaseField(columnName = "optionId", useGetSet = true)
	private int optionId;
	
	@DatabaseField(columnName = "name", useGetSet = true)
	private String name;

	/**
	 * Empty constructor that ORMLite uses to create objects when it reads rows.
	 */
	public CoreDataOption() {
	}
	
	public CoreDataOption(int type, int optionId, String name) {
		this.type = type;
		this.optionId = optionId;
		this.name = name;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
	
	public void setOptionId(int optionId) {
		this.optionId = optionId;
	}
	
	public int getOptionId() {
		return optionId;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
}
