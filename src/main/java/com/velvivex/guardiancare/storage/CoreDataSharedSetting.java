/*
 * Maps the NotificationSetting table, one row per baby keyed by babyId, with the events kept as
 * one long text column. newDaoImpl builds its DAO on BaseDBHelper's connection source, and it
 * prints any failure and returns null.
 */
package com.velvivex.guardiancare.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.velvivex.itofoolibrary.storage.BaseDBHelper;

import java.sql.SQLException;

@DatabaseTable(daoClass=CoreDataSharedSetting.DaoImpl.class, tableName="NotificationSetting")
public class CoreDataSharedSetting {
	/**
	 * Primary key assigned by the caller rather than generated, so each babyId has at most one
	 * row.
	 */
	@DatabaseField(columnName="babyId", id=true)
	public int _babyId = 0;
	
	/**
	 * LONG_STRING stores the text as an unsized long text column instead of a width-limited
	 * varchar.
	 */
	@DatabaseField(columnName="events", dataType=DataType.LONG_STRING)
	public String _events = null;

	///////////////////////////////////////////////////////////////////////////////////////
	//		interface define
	public interface CoreDataNotificationSettingDao extends Dao<CoreDataSharedSetting, Integer> {
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	//		DaoImpl
	public static class DaoImpl extends BaseDaoImpl<CoreDataSharedSetting, Integer> implements CoreDataNotificationSettingDao {

		/**
		 * Without a connection source, ORMLite needs one set and the DAO initialized before any
		 * query.
		 */
		public DaoImpl(Class<CoreDataSharedSetting> dataClass) throws SQLException {
			super(dataClass);
		}
		
		public DaoImpl(ConnectionSource connectionSource,
				Class<CoreDataSharedSetting> dataClass) throws SQLException {
			super(connectionSource, dataClass);
		}
		
		public DaoImpl(ConnectionSource connectionSource,
				DatabaseTableConfig<CoreDataSharedSetting> tableConfig)
				throws SQLException {
			super(connectionSource, tableConfig);
		}
	}

	public static DaoImpl newDaoImpl() {
		try {
			BaseDBHelper baseDBHelper = BaseDBHelper.getInstance();
			// Callers must handle the null that the catch below returns.
			return new CoreDataSharedSetting.DaoImpl(baseDBHelper.getConnectionSource(), CoreDataSharedSetting.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
