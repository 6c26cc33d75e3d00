/*
 * Maps a pickup minder row keyed by username, with a relation text and a babies column that keeps
 * a JSON array encoded as text through Network helpers. Usernames are lowercased on the way in.
 * newDaoImpl builds the DAO on BaseDBHelper's connection source.
 */
package com.velvivex.guardiancare.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.BaseDBHelper;

import java.sql.SQLException;
import java.util.Locale;

import org.json.JSONArray;

public class CoreDataPickupMinder {

	/**
	 * useGetSet makes ORMLite go through setUsername on load as well, so both stored and loaded
	 * keys are lowercased.
	 */
	@DatabaseField(columnName="username", id=true, useGetSet=true)
	private String username;
	@DatabaseField(columnName="relation", useGetSet=true)
	private String relation; //Relationship
	/**
	 * Accessed directly by ORMLite without getters or setters, so it always holds the encoded
	 * text; setBabies and getBabies only convert to and from JSONArray.
	 */
	@DatabaseField(columnName="babies", dataType=DataType.LONG_STRING)
	public String babies;

	public CoreDataPickupMinder() {}
	
	public void setUsername(String username) {
		// Locale.ENGLISH keeps the result the same on every device locale, for example "MaryJ"
		// becomes "maryj". A null username throws NullPointerException.
		this.username = username.toLowerCase(Locale.ENGLISH);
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
	
	public void setBabies(JSONArray jsonArray) {
		babies = Network.encodeJSONArray(jsonArray);
	}

	/**
	 * The field is a String, so edits to the returned array reach the column only after they are
	 * passed back to setBabies.
	 */
	public JSONArray getBabies() {
		return Network.parseJSONArray(babies);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	//		interface define
	public interface PickupMinderDao extends Dao<CoreDataPickupMinder, Integer> {
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	//		DaoImpl
	public static class DaoImpl extends BaseDaoImpl<CoreDataPickupMinder, Integer> implements PickupMinderDao {

		public DaoImpl(Class<CoreDataPickupMinder> dataClass) throws SQLException {
			super(dataClass);
		}
		
		public DaoImpl(ConnectionSource connectionSource,
				Class<CoreDataPickupMinder> dataClass) throws SQLException {
			super(connectionSource, dataClass);
		}
		
		public DaoImpl(ConnectionSource connectionSource,
				DatabaseTableConfig<CoreDataPickupMinder> tableConfig)
				throws SQLException {
			super(connectionSource, tableConfig);
		}
	}
	
	/**
	 * Returns null after printing the exception if the DAO cannot be built.
	 */
	public static DaoImpl newDaoImpl() {
		try {
			BaseDBHelper baseDBHelper = BaseDBHelper.getInstance();
			return new DaoImpl(baseDBHelper.getConnectionSource(), CoreDataPickupMinder.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
