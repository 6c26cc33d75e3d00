/*
 * Maps the ReplyInterlocution table of reply records, keyed by an integer id, each tied to a baby,
 * a user and, through replyTo, the message it answers, with optional quoted-message fields. DAOs
 * come from either newDaoImpl overload: one uses the shared BaseDBHelper connection source, the
 * other a caller-supplied one. The upgradeV* migration methods use the second overload to add
 * columns. generateLocalId, backed by getMinLocalId, hands out an id below every stored id, so a
 * locally created row never reuses one.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Date;

@DatabaseTable(tableName = "ReplyInterlocution", daoClass = CoreDataReplyInterlocution.DaoImpl.class)
public class CoreDataReplyInterlocution {

    public interface MyDao extends Dao<CoreDataReplyInterlocution, Integer> {
    }

    public static class DaoImpl extends BaseDaoImpl<CoreDataReplyInterlocution, Integer> implements MyDao {
        public DaoImpl(Class<CoreDataReplyInterlocution> dataClass) throws SQLException {
            super(dataClass);
        }
        public DaoImpl(ConnectionSource connectionSource, Class<CoreDataReplyInterlocution> dataClass) throws SQLException {
            super(connectionSource, dataClass);
        }
        public DaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<CoreDataReplyInterlocution> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
        }
    }

    public static DaoImpl newDaoImpl(){
        DaoImpl dao = null;
        try {
            dao = new DaoImpl(BaseDBHelper.getInstance().getConnectionSource(),
                    CoreDataReplyInterlocution.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }

    /**
     * The upgrade methods use this overload with the connection source they receive; like the
     * other overload it returns null on failure.
     */
    public static DaoImpl newDaoImpl(ConnectionSource connectionSource){
        DaoImpl dao = null;
        try {
            dao = new DaoImpl(connectionSource, CoreDataReplyInterlocution.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }
	//
    // 被评论的回复ID
	//
    public static final String COLUMN_REPLYTO = "replyTo";

	//
    // 结构
	//
    @DatabaseField(columnName = "id", id = true) public int _id = 0;				//记录ID
    /**
     * DATE_STRING stores dates as formatted text rather than a numeric timestamp, so raw SQL on
     * createTime and modifyTime works with strings.
     */
    @DatabaseField(columnName = "createTime", dataType = DataType.DATE_STRING) public Date _createTime = null;			//创建时间
    @DatabaseField(columnName = "modifyTime", dataType = DataType.DATE_STRING) public Date _modifyTime = null;			//服务器时间
    @DatabaseField(columnName = COLUMN_REPLYTO) public int _replyTo = 0;			//0: 互动  消息: 评论的相关消息ID号
    @DatabaseField(columnName = "deleted") public boolean _deleted = false;
    @DatabaseField(columnName = "babyId") public int _babyId = 0;					//宝宝
    @DatabaseField(columnName = "user") public int _user = 0;						//朋友ID
    @DatabaseField(columnName = "relationship") public String _relationship = null;//关系 - 妈妈
    @DatabaseField(columnName = "subject") public String _subject = null;			//标题
    @DatabaseField(columnName = "mime") public String _mime = null;					//type
    @DatabaseField(columnName = "content") public String _content = null;			//内容

    @DatabaseField(columnName = "userlogo") public String _userlogo = null;		//用户头像字符串

    @DatabaseField(columnName = "identity") public int _identity = 0;				//用户身份

    @DatabaseField(columnName = "uuid") public String _uuid = null;				//回复记录的uuid, 修改回复记录是依据此ID
	//
	// 引用回复
	//
	@DatabaseField(columnName = "quote_id") public int _quote_id = 0;				//引用的消息记录ID
	@DatabaseField(columnName = "quote_mime") public String _quote_mime = null;	//引用的消息的资源串
	@DatabaseField(columnName = "quote_content") public String _quote_content = null;		//引用的消息的内容


    public CoreDataReplyInterlocution() {
        super();
    }

    //
    // 工具类
    //
    public static int generateLocalId() {
	    // The smallest stored id is clamped to at most 0, then reduced by one: a min id of 12
	    // gives -1, a min of -7 gives -8, and an empty table gives -1.
	    int minId = getMinLocalId();
	    if (minId > 0) {
		    minId = 0;
	    }
	    minId = minId-1;
	    return minId;
    }
    /**
     * Reads MIN(id) with a raw query and returns it, or 0 when the table is empty, the value is
     * null or the query throws SQLException.
     */
    private static int getMinLocalId() {
	    int minId = 0;
	    DaoImpl innerDao = CoreDataReplyInterlocution.newDaoImpl();
	    try {
		    QueryBuilder<CoreDataReplyInterlocution, Integer> qb = innerDao.queryBuilder();
		    qb.selectRaw("MIN(id)");
		    GenericRawResults<String[]> results = innerDao.queryRaw(qb.prepareStatementString());
		    String[] values = results.getFirstResult();
		    // An empty table yields a single NULL, so this guard leaves minId at 0.
		    if (values != null && values.length == 1 && values[0] != null) {
			    minId = Integer.valueOf(values[0]);
		    }
	    }
	    catch (SQLException e) {
		    e.printStackTrace();
	    }

	    return minId;
    }

	/**
	 * v8.8.0 for table ReplyInterlocution
	 */
	public static void upgradeV8_8_0(ConnectionSource connectionSource) {
		// Runs against the connectionSource passed in; a failing ALTER, for instance on a column
		// that already exists, is printed and ignored.
		DaoImpl dao = newDaoImpl(connectionSource);
		try {
			//添加新列
			dao.executeRaw("ALTER TABLE ReplyInterlocution ADD COLUMN uuid STRING;");
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * v12.12.0 for table ReplyInterlocution
	 */
	public static void upgradeV12_12_0(ConnectionSource connectionSource) {
		DaoImpl dao = newDaoImpl(connectionSource);
		try {
			//添加新列
			dao.executeRaw("ALTER TABLE ReplyInterlocution ADD COLUMN quote_id INTEGER DEFAULT 0;");
			// The three statements run in order inside one try, so a failure on any of them skips
			// the ones after it; rerunning after a partial upgrade stops at the first column that
			// already exists.
			dao.executeRaw("ALTER TABLE ReplyInterlocution ADD COLUMN quote_mime STRING;");
			dao.executeRaw("ALTER TABLE ReplyInterlocution ADD COLUMN quote_content STRING;");
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * v12.15.0 for ReplyInterlocution
	 */
	public static void upgradeV12_15_0(ConnectionSource connectionSource) {
		// Any SQLException, such as the column already existing, is printed and the migration
		// returns normally.
		DaoImpl dao = newDaoImpl(connectionSource);
		try {
			//添加新列
			dao.executeRaw("ALTER TABLE ReplyInterlocution ADD COLUMN createTime DATE_STRING;");
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
}
