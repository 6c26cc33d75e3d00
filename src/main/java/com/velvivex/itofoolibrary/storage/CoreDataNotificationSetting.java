/*
 * Maps the NotificationSetting table, one row per baby keyed by babyId, holding a single events
 * value as long text. ORMLite uses the nested DaoImpl named by the annotation's daoClass when it
 * creates DAOs for this class. newDaoImpl builds that same DAO type over the shared BaseDBHelper
 * connection source.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

/**
 * 通知及提醒设置
 */

@DatabaseTable(tableName = "NotificationSetting", daoClass = CoreDataNotificationSetting.DaoImpl.class)
public class CoreDataNotificationSetting {
    public interface CoreDataNotificationSettingDao extends Dao<CoreDataNotificationSetting, Integer> {}
    public static class DaoImpl extends BaseDaoImpl<CoreDataNotificationSetting, Integer> implements CoreDataNotificationSettingDao {
        public DaoImpl(Class<CoreDataNotificationSetting> dataClass) throws SQLException {
            super(dataClass);
        }
        public DaoImpl(ConnectionSource connectionSource, Class<CoreDataNotificationSetting> dataClass) throws SQLException {
            super(connectionSource, dataClass);
        }
        public DaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<CoreDataNotificationSetting> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
        }
    }

    /**
     * Construction errors are printed and swallowed, leaving null as the result, so callers must
     * check before use.
     */
    public static DaoImpl newDaoImpl(){
        DaoImpl dao = null;
        try {
            dao = new DaoImpl(BaseDBHelper.getInstance().getConnectionSource(),
                    CoreDataNotificationSetting.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }

    /**
     * Primary key; the Java field is _babyid while the column is babyId, so raw SQL and query
     * builders must use the column name.
     */
    @DatabaseField(columnName = "babyId", id = true) public int _babyid = 0;
    /**
     * LONG_STRING lets the events text exceed the default string column size.
     */
    @DatabaseField(columnName = "events", dataType = DataType.LONG_STRING) public String _events = null;

}
