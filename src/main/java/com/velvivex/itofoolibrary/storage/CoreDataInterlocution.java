package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Date;

/**
 * Q&A topic record; positive ids come from the server, negative ids are topics not yet sent.
 */
@DatabaseTable(tableName = "Interlocution", daoClass = CoreDataInterlocution.DaoImpl.class)
public class CoreDataInterlocution {

    public interface MyDao extends Dao<CoreDataInterlocution, Integer> {
    }

    public static class DaoImpl extends BaseDaoImpl<CoreDataInterlocution, Integer> implements MyDao {
        public DaoImpl(Class<CoreDataInterlocution> dataClass) throws SQLException {
            super(dataClass);
        }
        public DaoImpl(ConnectionSource connectionSource, Class<CoreDataInterlocution> dataClass) throws SQLException {
            super(connectionSource, dataClass);
        }
        public DaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<CoreDataInterlocution> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
        }
    }

    public static DaoImpl newDaoImpl(){
        DaoImpl dao = null;
        try {
            dao = new DaoImpl(BaseDBHelper.getInstance().getConnectionSource(),
                    CoreDataInterlocution.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }

    public static DaoImpl newDaoImpl(ConnectionSource connectionSource){
        DaoImpl dao = null;
        try {
            dao = new DaoImpl(connectionSource, CoreDataInterlocution.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }

	//
    // 结构
	//
    @DatabaseField(columnName = "id", id = true) public int id = 0;						//主题ID
    @DatabaseField(columnName = "babyId") public int babyId = 0;
    @DatabaseField(columnName = "user") public int user = 0;							//发起人
    @DatabaseField(columnName = "userlogo") public String userlogo = null;
    @DatabaseField(columnName = "relation") public String relation = null;
    @DatabaseField(columnName = "subject", dataType = DataType.LONG_STRING) public String subject = null;
    @DatabaseField(columnName = "mime") public String mime = null;
    @DatabaseField(columnName = "content", dataType = DataType.LONG_STRING) public String content = null;
    @DatabaseField(columnName = "created", dataType = DataType.DATE_STRING) public Date created = null;
    @DatabaseField(columnName = "modified", dataType = DataType.DATE_STRING) public Date modified = null;
    @DatabaseField(columnName = "tag") public int tag = 0;
    /**
     * 未读回复数量; added by upgradeV12_17_0.
     */
    @DatabaseField(columnName = "unread") public int unread = 0;
    @DatabaseField(columnName = "deleted") public boolean deleted = false;
    /**
     * Added by upgradeV4_2_1.
     */
    @DatabaseField(columnName = "isRead") public boolean isRead = false;
    /**
     * Added by upgradeV5_5_1.
     */
    @DatabaseField(columnName = "communityid") public int communityid = 0;
    /**
     * Added by upgradeV8_8_0.
     */
    @DatabaseField(columnName = "uuid") public String uuid = null;
    /**
     * Added by upgradeV10_4_0.
     */
    @DatabaseField(columnName = "identity") public int identity = 0;
    /**
     * Added by upgradeV12_1_0.
     */
    @DatabaseField(columnName = "graduated") public int graduated = 0;
    /**
     * Added by upgradeV12_12_0.
     */
    @DatabaseField(columnName = "verified") public int verified = 0;

    public CoreDataInterlocution() {
        super();
    }

    /**
     * Sets the read flag and writes it to this topic's stored row, if there is one.
     */
    public void setRead(boolean read) {
        isRead = read;
        DaoImpl dao = newDaoImpl();
        if (dao == null) {
            return;
        }
        try {
            UpdateBuilder<CoreDataInterlocution, Integer> builder = dao.updateBuilder();
            builder.updateColumnValue("isRead", read);
            builder.where().eq("id", id);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

	/**
	 * v4.2.1 for table Interlocution; runs on the helper's own connection.
	 */
	public static void upgradeV4_2_1() {
		DaoImpl dao = newDaoImpl();
		if (dao == null) {
			return;
		}
		try {
			//添加新列
			dao.executeRaw("ALTER TABLE Interlocution ADD COLUMN isRead BOOLEAN DEFAULT 0;");
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * v5.5.1 for table Interlocution
	 */
	public static void upgradeV5_5_1(ConnectionSource connectionSource) {
		addColumn(connectionSource, "ALTER TABLE Interlocution ADD COLUMN communityid INTEGER DEFAULT 0;");
	}

	/**
	 * v8.8.0 for table Interlocution
	 */
	public static void upgradeV8_8_0(ConnectionSource connectionSource) {
		addColumn(connectionSource, "ALTER TABLE Interlocution ADD COLUMN uuid STRING;");
	}

	/**
	 * v10.4.0 for table Interlocution
	 */
	public static void upgradeV10_4_0(ConnectionSource connectionSource) {
		addColumn(connectionSource, "ALTER TABLE Interlocution ADD COLUMN identity INTEGER DEFAULT 0;");
	}

	/**
	 * v12.1.0 for table Interlocution
	 */
	public static void upgradeV12_1_0(ConnectionSource connectionSource) {
		addColumn(connectionSource, "ALTER TABLE Interlocution ADD COLUMN graduated INTEGER DEFAULT 0;");
	}

	/**
	 * v12.12.0 for table Interlocution
	 */
	public static void upgradeV12_12_0(ConnectionSource connectionSource) {
		addColumn(connectionSource, "ALTER TABLE Interlocution ADD COLUMN verified INTEGER DEFAULT 0;");
	}

	/**
	 * v12.17.0 for table Interlocution
	 */
	public static void upgradeV12_17_0(ConnectionSource connectionSource) {
		addColumn(connectionSource, "ALTER TABLE Interlocution ADD COLUMN unread INTEGER DEFAULT 0;");
	}

	private static void addColumn(ConnectionSource connectionSource, String sql) {
		DaoImpl dao = newDaoImpl(connectionSource);
		if (dao == null) {
			return;
		}
		try {
			//添加新列
			dao.executeRaw(sql);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
}
