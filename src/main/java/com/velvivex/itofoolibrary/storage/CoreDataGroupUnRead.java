/*
 * Keeps each IM group's unread count and first unread message id in the GroupUnRead table, keyed
 * by group id. newDaoImpl builds DaoImpl directly on the shared BaseDBHelper connection; the table
 * annotation names no DAO class.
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
 * Unread state of an IM group: how many messages are unread and the first unread one.
 */
@DatabaseTable(tableName = "GroupUnRead")
public class CoreDataGroupUnRead {

    public interface MyDao extends Dao<CoreDataGroupUnRead, String> {
    }

    /**
     * The key is the group id string, so queries and deletes by id take that string.
     */
    public static class DaoImpl extends BaseDaoImpl<CoreDataGroupUnRead, String> implements MyDao {
        public DaoImpl(Class<CoreDataGroupUnRead> dataClass) throws SQLException {
            super(dataClass);
        }
        public DaoImpl(ConnectionSource connectionSource, Class<CoreDataGroupUnRead> dataClass) throws SQLException {
            super(connectionSource, dataClass);
        }
        public DaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<CoreDataGroupUnRead> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
        }
    }

    /**
     * Returns null after printing the exception when the DAO can't be created, so callers must
     * check before use.
     */
    public static DaoImpl newDaoImpl(){
        DaoImpl dao = null;
        try {
            dao = new DaoImpl(BaseDBHelper.getInstance().getConnectionSource(),
                    CoreDataGroupUnRead.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }

	//
	// 结构
	//
    @DatabaseField(columnName = "groupId", id = true) public String _groupId = null;	//群组ID
    @DatabaseField(columnName = "count") public int _count = 0;						//未读消息数量
    @DatabaseField(columnName = "msgid") public String _msgId = null;				//第一条未读消息ID

    /**
     * ORMLite needs this no-argument constructor to create an object for each row it reads.
     */
    public CoreDataGroupUnRead() {
        super();
    }
}
