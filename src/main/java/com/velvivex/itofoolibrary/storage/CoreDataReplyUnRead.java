/*
 * Keeps an unread-reply counter per parent message in the ReplyUnRead table, keyed by replyTo,
 * with a count and a msgid column. The annotation names no daoClass, so DAOs ORMLite creates for
 * this class are the generic kind. newDaoImpl builds the nested DaoImpl over either the shared
 * helper connection or a given one. getReplyUnReadByReplyId looks up one counter by its parent id.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

@DatabaseTable(tableName = "ReplyUnRead")
public class CoreDataReplyUnRead {

    public interface MyDao extends Dao<CoreDataReplyUnRead, Integer> {
    }

    public static class DaoImpl extends BaseDaoImpl<CoreDataReplyUnRead, Integer> implements MyDao {
        public DaoImpl(Class<CoreDataReplyUnRead> dataClass) throws SQLException {
            super(dataClass);
        }
        public DaoImpl(ConnectionSource connectionSource, Class<CoreDataReplyUnRead> dataClass) throws SQLException {
            super(connectionSource, dataClass);
        }
        public DaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<CoreDataReplyUnRead> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
        }
    }

    public static DaoImpl newDaoImpl(){
        DaoImpl dao = null;
        try {
            dao = new DaoImpl(BaseDBHelper.getInstance().getConnectionSource(),
                    CoreDataReplyUnRead.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }

    /**
     * For callers that supply their own connection source; like the other overload it prints the
     * error and returns null on failure.
     */
    public static DaoImpl newDaoImpl(ConnectionSource connectionSource){
        DaoImpl dao = null;
        try {
            dao = new DaoImpl(connectionSource, CoreDataReplyUnRead.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }

	//
	// 条件
	//
    public static final String COLUMN_REPLYTO = "replyTo";

	//
	// 结构
	//
    @DatabaseField(columnName = COLUMN_REPLYTO, id = true) public int _replyTo = 0;				//回复消息的主楼ID，也可称为消息父ID
    @DatabaseField(columnName = "count") public int _count = 0;					//未读回复数量
    @DatabaseField(columnName = "msgid") public int _msgId = 0;					//记录ID, 即，CoreDataReplyInterlocution的_id


    public CoreDataReplyUnRead() {
        super();
    }

    //
    // 工具类
    //
    public static CoreDataReplyUnRead getReplyUnReadByReplyId(int replyId) {
        // A DAO that failed to build is reported as no record rather than as an error.
        DaoImpl innerDao = CoreDataReplyUnRead.newDaoImpl();
        if (innerDao == null) {
            return null;
        }
        try {
            // queryForId returns null when no row has this replyTo; that case and a SQLException
            // both end in the null return below, so callers cannot tell a missing row from a
            // failed query.
            CoreDataReplyUnRead result = innerDao.queryForId(replyId);
            if (result != null) {
                return result;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
