/*
 * Maps the NotificationSetting table, one row per baby keyed by babyId, with its event settings
 * kept as one long text value. It also supplies a typed DAO opened on the DatabaseHelper
 * connection source.
 */
package com.velvivex.guardiancare.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

/**
 * daoClass makes ORMLite build DaoImpl for this class, and its constructors only pass their
 * arguments through to BaseDaoImpl.
 */
@DatabaseTable(tableName = "NotificationSetting", daoClass = CoreDataNotificationSetting.DaoImpl.class)
public class CoreDataNotificationSetting {
	
	public interface CoreDataNotificationSettingDao extends Dao<CoreDataNotificationSetting,Integer>{};
    public static class DaoImpl extends BaseDaoImpl<CoreDataNotificationSetting,Integer> implements CoreDataNotificationSettingDao {
        public DaoImpl(Class<CoreDataNotificationSetting> dataClass)
                throws SQLException {
            super(dataClass);
        }
        public DaoImpl(ConnectionSource connectionSource, Class<CoreDataNotificationSetting> dataClass)
                throws SQLException {
            super(connectionSource, dataClass);
        }
        public DaoImpl(ConnectionSource connectionSource,
                DatabaseTableConfig<CoreDataNotificationSetting> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
        }
    }

	/**
	 * The primary key is not generated, so the caller sets it before the row is created.
	 */
	@DatabaseField(columnName = "babyId", id = true)
	public int _babyid = 0;

	/**
	 * LONG_STRING stores the text in a column type meant for long strings.
	 */
	@DatabaseField(columnName = "events", dataType = DataType.LONG_STRING)
	public String _events = null;
	
	/**
	 * Returns null when construction fails, as the exception is only printed.
	 */
	public static DaoImpl newDaoImpl() {
	    DaoImpl coreDao = null;
        try {
            coreDao = new DaoImpl(DatabaseHelper.getInstance().getConnectionSource(), 
                    CoreDataNotificationSetting.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return coreDao;
	}
}
