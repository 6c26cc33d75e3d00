/*
 * Caches a baby's health-exam records in the HealthExamHistory table through ORMLite. Each row
 * keeps babyId and the server's recordId as plain columns, three dates stored as text, and the
 * server's record object as JSON text that getRecord parses on demand. The DAO's id type is Void,
 * so ORMLite's id-based query, update and delete calls have no column to use.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.velvivex.itofoolibrary.network.Network;

import java.sql.SQLException;
import java.util.Date;

import org.json.JSONObject;

/**
 * One health-exam record of a baby. The table has no primary key; rows are found by babyId and
 * recordId.
 */
@DatabaseTable(tableName = "HealthExamHistory", daoClass = CoreDataHealthExamHistory.DaoImpl.class)
public class CoreDataHealthExamHistory {

    public interface MyDao extends Dao<CoreDataHealthExamHistory, Void> {
    }

    public static class DaoImpl extends BaseDaoImpl<CoreDataHealthExamHistory, Void> implements MyDao {
        public DaoImpl(Class<CoreDataHealthExamHistory> dataClass) throws SQLException {
            super(dataClass);
        }
        public DaoImpl(ConnectionSource connectionSource, Class<CoreDataHealthExamHistory> dataClass) throws SQLException {
            super(connectionSource, dataClass);
        }
        public DaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<CoreDataHealthExamHistory> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
        }
    }

    /**
     * Returns null after printing the exception when the DAO can't be built on the shared
     * BaseDBHelper connection, so callers must check for null.
     */
    public static DaoImpl newDaoImpl(){
        DaoImpl dao = null;
        try {
            dao = new DaoImpl(BaseDBHelper.getInstance().getConnectionSource(),
                    CoreDataHealthExamHistory.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }

	//
    // 结构
	//
    @DatabaseField(columnName = "babyId") public int _babyId = 0;
    @DatabaseField(columnName = "recordId") public int _recordId = 0;								//服务器记录ID
    @DatabaseField(columnName = "time", dataType = DataType.DATE_STRING) public Date _time = null;			//体检日期(当天0点)
    /**
     * createtime and modifytime are kept exactly as given; nothing in this class sets them.
     */
    @DatabaseField(columnName = "createtime", dataType = DataType.DATE_STRING) public Date _createtime = null;
    @DatabaseField(columnName = "modifytime", dataType = DataType.DATE_STRING) public Date _modifytime = null;
    /**
     * The server's "record" object as JSON text.
     */
    @DatabaseField(columnName = "record", dataType = DataType.LONG_STRING) public String _record = null;

    /**
     * ORMLite needs this no-argument constructor to build objects from query rows.
     */
    public CoreDataHealthExamHistory() {
        super();
    }

    /**
     * The record parsed from its JSON text; null when there is none.
     */
    public JSONObject getRecord() {
        // A missing record returns null here without calling the parser.
        if (_record == null) {
            return null;
        }
        return Network.parseJSONObject(_record);
    }
}
