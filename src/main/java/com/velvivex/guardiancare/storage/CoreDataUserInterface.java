/*
 * Maps the UserInterface table, keyed by an integer orderType with a list text column, and exposes
 * DAO construction and table maintenance hooks. Table initialization and every upgradeV step
 * forward to the static method of the same name on UserInterface, where the real work lives. The
 * no-argument newDaoImpl uses DatabaseHelper's shared source and returns null on failure. The
 * overload instead uses the source it is given and lets SQLException escape.
 */
package com.velvivex.guardiancare.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.velvivex.guardiancare.data.UserInterface;

import java.sql.SQLException;

@DatabaseTable(daoClass=CoreDataUserInterface.DaoImpl.class, tableName="UserInterface")
public class CoreDataUserInterface {
	// do NOT change columnName
	@DatabaseField(columnName="orderType", id=true)
	public int _orderType = 0;
	
	/**
	 * No dataType is given, so this uses ORMLite's default String mapping, a sized varchar, unlike
	 * the LONG_STRING columns in the other tables.
	 */
	@DatabaseField(columnName="list")
	public String _list = null;

	////////////////////////////////////////////////////////////////
	//		for define interface MyDao
	public interface MyDao extends Dao<CoreDataUserInterface, Integer> {
	}
	
	public static class DaoImpl extends BaseDaoImpl<CoreDataUserInterface, Integer> implements MyDao {

		public DaoImpl(Class<CoreDataUserInterface> dataClass) throws SQLException {
			super(dataClass);
		}
		
		public DaoImpl(ConnectionSource connectionSource,
				Class<CoreDataUserInterface> dataClass) throws SQLException {
			super(connectionSource, dataClass);
		}
		
		public DaoImpl(ConnectionSource connectionSource,
				DatabaseTableConfig<CoreDataUserInterface> tableConfig)
				throws SQLException {
			super(connectionSource, tableConfig);
		}
	}
	
	public static DaoImpl newDaoImpl() {
		try {
			// Failure is printed and turned into a null return, so callers must check before use.
			return new CoreDataUserInterface.DaoImpl(DatabaseHelper.getInstance().getConnectionSource(), CoreDataUserInterface.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Takes an explicit source and throws instead of returning null, leaving failure handling to
	 * the caller.
	 */
	public static DaoImpl newDaoImpl(ConnectionSource connectionSource) throws SQLException {
		return new CoreDataUserInterface.DaoImpl(connectionSource, CoreDataUserInterface.class);
	}

	/**
	 * Only forwards, so the rows that set up the table are defined by
	 * UserInterface.initializeTable.
	 */
	public static void initializeTable() {
		UserInterface.initializeTable();
	}

	/**
	 * Each upgrade hook forwards to its UserInterface counterpart, and the order in which they run
	 * is decided by their callers.
	 */
	public static void upgradeV2_2_0() {
		UserInterface.upgradeV2_2_0();
	}
	
	public static void upgradeV2_2_2() {
		UserInterface.upgradeV2_2_2();
	}
	
	public static void upgradeV4_0_0() {
		UserInterface.upgradeV4_0_0();
	}
	
	public static void upgradeV4_1_0() {
		UserInterface.upgradeV4_1_0();
	}
	
	public static void upgradeV4_2_0() {
		UserInterface.upgradeV4_2_0();
	}
	
	/**
	 * Unlike the other hooks, this one passes its connection source through, so the upgrade runs
	 * on the source the caller supplies.
	 */
	public static void upgradeV5_1_1(ConnectionSource connectionSource) {
		UserInterface.upgradeV5_1_1(connectionSource);
	}

}
