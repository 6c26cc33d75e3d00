/*
 * Holds a guardian's username and relation as an ORMLite row with a generated integer id, and
 * ORMLite reads and writes both text columns through the getters and setters because of useGetSet.
 */
package com.velvivex.guardiancare.storage;

import com.j256.ormlite.field.DatabaseField;

public class CoreDataGuardian {
	@DatabaseField(generatedId=true)
	int id;
	@DatabaseField(columnName="username", useGetSet=true)
	private String username;
	@DatabaseField(columnName="relation", useGetSet=true)
	private String relation;
	
	public CoreDataGuardian() {}
	public CoreDataGuardian(String username, String relation) {
		this.username = username;
		this.relation = relation;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUsername() {
		return this.username;
	}
	
	public String getRelation() {
		return this.relation;
	}
	public void setRelation(String relation) {
		this.relation = relation;
	}
}
