/*
 * Maps one row of the BabyEvent table through ORMLite and offers static helpers that act on that
 * table through a DAO bound to the shared BaseDBHelper connection. Each helper builds a fresh
 * EventDaoImpl, runs one query or statement, and reports SQL errors by printing the stack trace
 * instead of throwing. Locally created events get negative ids that sit below the smallest id
 * among rows with state 1, and can also get random UUID strings. The upgradeV methods add the
 * columns that later fields map to, one ALTER TABLE per column. If a column already exists, its
 * ALTER fails and the error is only printed.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@DatabaseTable(daoClass = CoreDataBabyEvent.EventDaoImpl.class, tableName = "BabyEvent")
public class CoreDataBabyEvent {
	/**
	 * This is the primary key and ORMLite does not generate it, so the caller must assign it, for
	 * example with a negative value from generateLocalId for a local row.
	 */
	@DatabaseField(columnName = "eventId", id = true)
    public int _eventId = 0;
	
	/**
	 * Typed DAO interface with no methods of its own; EventDaoImpl inherits all of its behavior
	 * from BaseDaoImpl.
	 */
	public static interface EventDao extends Dao<CoreDataBabyEvent, Integer> {

	}

	public static class EventDaoImpl extends BaseDaoImpl<CoreDataBabyEvent, Integer> implements EventDao {
		public EventDaoImpl(Class<CoreDataBabyEvent> dataClass) throws SQLException {
			super(dataClass);
		}

		public EventDaoImpl(ConnectionSource connectionSource, Class<CoreDataBabyEvent> dataClass) throws SQLException {
			super(connectionSource, dataClass);
		}

		public EventDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<CoreDataBabyEvent> tableConfig) throws SQLException {
			super(connectionSource, tableConfig);
		}
    }

    /**
     * Returns null instead of throwing when getInstance or DAO creation fails, so every caller
     * must check the result for null.
     */
    public static EventDaoImpl newEventDaoImpl() {
    	try {
    		return new EventDaoImpl(BaseDBHelper.getInstance().getConnectionSource(), CoreDataBabyEvent.class);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }

    /**
     * Unlike the no-argument version, this does not call BaseDBHelper.getInstance, and it lets
     * SQLException reach the caller.
     */
    public static EventDaoImpl newEventDaoImpl(ConnectionSource connectionSource) throws SQLException {
		return new EventDaoImpl(connectionSource, CoreDataBabyEvent.class);
	}

    @DatabaseField(columnName = "babyId", index = true)
    public int _babyId = 0;
    
    @DatabaseField(columnName = "state")
    public int _state = 0;

    @DatabaseField(columnName = "type")
    public int _type = 0;
    
    /**
     * Stored as text in ORMLite's date-string format, which is also how getLastDate parses
     * MAX(time) back into a Date.
     */
    @DatabaseField(columnName = "time", dataType = DataType.DATE_STRING)
    public Date _time = null;
    
    @DatabaseField(columnName = "modifytime", dataType = DataType.DATE_STRING)
    public Date _modifyTime = null;
    
    @DatabaseField(columnName = "createtime", dataType = DataType.DATE_STRING)
    public Date _createTime = null;
    
    @DatabaseField(columnName = "event", dataType = DataType.LONG_STRING)
    public String _event = null;
    
    @DatabaseField(columnName = "deletedphotos", dataType = DataType.LONG_STRING)
    public String _deletedphotos = null;
    
    @DatabaseField(columnName = "attachments", dataType = DataType.LONG_STRING)
    public String _attachments = null;

    @DatabaseField(columnName = "userId")
    public int _userId = 0;

    @DatabaseField(columnName = "username", dataType = DataType.STRING)
    public String _username = null;
    
    @DatabaseField(columnName = "userlogo", dataType = DataType.LONG_STRING)
    public String _userlogo = null;
    
    @DatabaseField(columnName = "userreleation", dataType = DataType.STRING)
    public String _userreleation = null;

    @DatabaseField(columnName = "communityId")
    public int _communityId = 0;

    @DatabaseField(columnName = "shared")
    public boolean _shared = false;
    
    /**
     * The column name comes from a constant declared further down; Java allows this forward
     * reference because the constant is a compile-time constant.
     */
    @DatabaseField(columnName = COLUMN_KEY, dataType = DataType.STRING)
    public String _key = null;
    
    @DatabaseField(columnName = COLUMN_TAG)
    public int _tag = 0;
    
    @DatabaseField(columnName = "charge", dataType = DataType.LONG_STRING)
    public String _charge = null;
    
    @DatabaseField(columnName = COLUMN_UUID, dataType = DataType.STRING)
    public String _uuid = null;
    
    @DatabaseField(columnName = COLUMN_ERRORCODE)
    public int _errorCode = 0;
    
    
	public static final String COLUMN_BABY_ID = "babyId";

	public static final String COLUMN_TIME = "time";
	
	public static final String COLUMN_TYPE = "type";

	public static final String COLUMN_COMMUNITYID = "communityId";

	public static final String COLUMN_KEY = "key";

	public static final String COLUMN_TAG = "tag";

	public static final String COLUMN_STATE = "state";

	public static final String COLUMN_UUID = "uuid";
	
	public static final String COLUMN_ERRORCODE = "errorCode";

    
    /**
     * Returns the smallest eventId among rows whose state is 1. It returns 0 when no such row
     * exists (MIN yields NULL), when the DAO cannot be created, or when the query throws
     * SQLException.
     */
    private static int getMinLocalId() {
    	EventDaoImpl eventDaoImpl = newEventDaoImpl();
    	if (eventDaoImpl != null) {
    		try {
        		QueryBuilder<CoreDataBabyEvent, Integer> qb = eventDaoImpl.queryBuilder();
				qb.selectRaw("MIN(eventId)");
				qb.where().eq(COLUMN_STATE, 1);
				String[] res = eventDaoImpl.queryRaw(qb.prepareStatementString()).getFirstResult();
				if (res != null && res.length == 1 && res[0] != null ) {
					return Integer.valueOf(res[0]);
				}
			} catch (SQLException  e) {
				e.printStackTrace();
			}    		
    	}
		return 0;
    }

    public static int generateLocalId() {
    	int min = getMinLocalId();
    	if (min > 0) {
    		min = 0;
    	}
    	// A minimum of -3 gives -4. A positive minimum such as 12, or the fallback 0, is clamped
    	// to 0 and gives -1.
    	return min - 1;
    }

    public static String generateLocalUUID() {
    	// A random UUID string, generated independently of the numeric local id.
    	return UUID.randomUUID().toString();
    }

    /**
     * Returns the latest time among the baby's events, or null when the baby has no events, the
     * DAO is unavailable or the query fails.
     */
    public static Date getLastDate(int babyId) {
    	EventDaoImpl eventDaoImpl = newEventDaoImpl();
    	if (eventDaoImpl == null) {
    		return null;
    	}
    	
    	try {
    		QueryBuilder<CoreDataBabyEvent, Integer> qb = eventDaoImpl.queryBuilder();
			qb.selectRaw("MAX(time)");
			qb.where().eq(COLUMN_BABY_ID, babyId);
			// The DATE_STRING hint makes ORMLite parse the raw MAX(time) text into a Date; the
			// instanceof check below accepts no other result type.
			Object[] res = eventDaoImpl.queryRaw(qb.prepareStatementString(),
					new DataType[] { DataType.DATE_STRING }).getFirstResult();
			if (res != null  && res.length == 1 && res[0] != null && res[0] instanceof Date) {
				return (Date) res[0];
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
    	return null;
	}

    @SuppressWarnings("unchecked")
	public static List<CoreDataBabyEvent> getNeedTopEvents(int babyId, INeedTopEventHandler handler) {
		EventDaoImpl eventDaoImpl = newEventDaoImpl();
    	if (eventDaoImpl == null) {
    		return null;
    	}
    	ArrayList<CoreDataBabyEvent> events = new ArrayList<CoreDataBabyEvent>();
    	try {
    		QueryBuilder<CoreDataBabyEvent, Integer> qb = eventDaoImpl.queryBuilder();
			qb.where().eq(COLUMN_BABY_ID, babyId);
			CloseableWrappedIterable<CoreDataBabyEvent> iterable = eventDaoImpl.getWrappedIterable(qb.prepare());
			if (iterable != null) {
				for (CoreDataBabyEvent event : iterable) {
					if (!handler.filter(event)) {
						events.add(event);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	return events;
	}
	
	/**
	 * Deletes every row but keeps the table and its columns; a failure is only printed.
	 */
	public static void clearTable() {
		try {
			TableUtils.clearTable(BaseDBHelper.getInstance().getConnectionSource(), CoreDataBabyEvent.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The connectionSource argument is ignored: the DAO comes from the shared helper, so
	 * getInstance must already work at this point. If the first ALTER fails, the second one is
	 * skipped.
	 */
	public static void upgradeV2_3_0(ConnectionSource connectionSource) {
		EventDaoImpl eventDaoImpl = newEventDaoImpl();
		try {
			eventDaoImpl.executeRaw("ALTER TABLE BabyEvent ADD COLUMN userId INTEGER DEFAULT 0;");
			eventDaoImpl.executeRaw("ALTER TABLE BabyEvent ADD COLUMN communityId INTEGER DEFAULT 0;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void upgradeV3_2_1(ConnectionSource connectionSource) {
		EventDaoImpl eventDaoImpl = newEventDaoImpl();
		try {
			eventDaoImpl.executeRaw("ALTER TABLE BabyEvent ADD COLUMN shared BOOLEAN DEFAULT 0;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void upgradeV5_4_0(ConnectionSource connectionSource) {
		EventDaoImpl eventDaoImpl = newEventDaoImpl();
		try {
			eventDaoImpl.executeRaw("ALTER TABLE BabyEvent ADD COLUMN key STRING;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void upgradeV5_4_1(ConnectionSource connectionSource) {
		EventDaoImpl eventDaoImpl = newEventDaoImpl();
		try {
			eventDaoImpl.executeRaw("ALTER TABLE BabyEvent ADD COLUMN tag INTEGER DEFAULT 0;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void upgradeV5_5_1(ConnectionSource connectionSource) {
		EventDaoImpl eventDaoImpl = newEventDaoImpl();
		try {
			eventDaoImpl.executeRaw("ALTER TABLE BabyEvent ADD COLUMN createtime DATE_STRING;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void upgradeV7_2_0(ConnectionSource connectionSource) {
		EventDaoImpl eventDaoImpl = newEventDaoImpl();
		try {
			eventDaoImpl.executeRaw("ALTER TABLE BabyEvent ADD COLUMN uuid DATE_STRING;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void upgradeV8_2_0(ConnectionSource connectionSource) {
		EventDaoImpl eventDaoImpl = newEventDaoImpl();
		try {
			// The three columns are added in this order, and a failure skips the ones after it in
			// this call.
			eventDaoImpl.executeRaw("ALTER TABLE BabyEvent ADD COLUMN username DATE_STRING;");
			eventDaoImpl.executeRaw("ALTER TABLE BabyEvent ADD COLUMN userlogo DATE_STRING;");
			eventDaoImpl.executeRaw("ALTER TABLE BabyEvent ADD COLUMN userreleation DATE_STRING;");
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void upgradeV9_3_0(ConnectionSource connectionSource) {
		EventDaoImpl eventDaoImpl = newEventDaoImpl();
		try {
			eventDaoImpl.executeRaw("ALTER TABLE BabyEvent ADD COLUMN charge STRING;");			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void upgradeV11_2_0(ConnectionSource connectionSource) {
		EventDaoImpl eventDaoImpl = newEventDaoImpl();
		try {
			eventDaoImpl.executeRaw("ALTER TABLE BabyEvent ADD COLUMN errorCode INTEGER DEFAULT 0;");			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callback for getNeedTopEvents: returning true leaves the event out of the result.
	 */
	public interface INeedTopEventHandler {
		boolean filter(CoreDataBabyEvent event);
	}
}
