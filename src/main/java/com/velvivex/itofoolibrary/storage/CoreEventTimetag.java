/*
 * Keeps one timetag per baby in the CoreEventTimetag table and supplies an ORMLite DAO for it. The
 * nested DaoImpl is a BaseDaoImpl exposed through the MyDao interface. newDaoImpl() builds one on
 * the connection source of the shared BaseDBHelper instance, while newDaoImpl(conn) uses the
 * connection the caller passes in.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

/**
 * 记录里程碑等kids activities事件的timetag
 */
@DatabaseTable(tableName = "CoreEventTimetag")
public class CoreEventTimetag {

    /**
     * babyId is the primary key, so the table holds at most one timetag row for each baby.
     */
    @DatabaseField(columnName = "babyId", id = true)
    public int babyId;

    @DatabaseField(columnName = "timetag")
    public long timetag;

    public static class DaoImpl extends BaseDaoImpl<CoreEventTimetag, Integer> implements MyDao {
        public DaoImpl(Class<CoreEventTimetag> dataClass) throws SQLException {
            super(dataClass);
        }

        public DaoImpl(ConnectionSource conn, DatabaseTableConfig<CoreEventTimetag> config)
                throws SQLException {
            super(conn, config);
        }

        public DaoImpl(ConnectionSource conn, Class<CoreEventTimetag> clazz) throws SQLException {
            super(conn, clazz);
        }
    }

    /**
     * Any failure while getting the connection or building the DAO is only printed, and the method
     * then returns null, so callers must check the result before use.
     */
    public static DaoImpl newDaoImpl() {
        try {
            ConnectionSource connectionSource = BaseDBHelper.getInstance().getConnectionSource();
            return new DaoImpl(connectionSource, CoreEventTimetag.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unlike the no-argument version, this lets SQLException reach the caller.
     */
    public static DaoImpl newDaoImpl(ConnectionSource conn) throws SQLException {
        return new DaoImpl(conn, CoreEventTimetag.class);
    }

    public interface MyDao extends Dao<CoreEventTimetag, Integer> {
    }
}
