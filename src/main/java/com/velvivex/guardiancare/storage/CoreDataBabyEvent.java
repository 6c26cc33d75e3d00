/*
 * Maps rows of the BabyEvent table through ORMLite and supplies a typed DAO for them.
 * newEventDaoImpl opens that DAO on the connection source held by the DatabaseHelper singleton.
 * getMinLocalId uses that DAO to read the smallest eventId among rows whose state is 1.
 * generateLocalId turns that minimum into a negative id one step below it, so locally created
 * events get ids below zero and below each other.
 */
package com.velvivex.guardiancare.storage;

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

/**
 * The daoClass attribute makes ORMLite's DaoManager build EventDaoImpl whenever a DAO for this
 * class is requested.
 */
@DatabaseTable(tableName = "BabyEvent", daoClass = CoreDataBabyEvent.EventDaoImpl.class)
public class CoreDataBabyEvent {

    public interface EventDao extends Dao<CoreDataBabyEvent,Integer>{};
    public static class EventDaoImpl extends BaseDaoImpl<CoreDataBabyEvent,Integer> implements EventDao {
        public EventDaoImpl(Class<CoreDataBabyEvent> dataClass)
                throws SQLException {
            super(dataClass);
        }
        public EventDaoImpl(ConnectionSource connectionSource, Class<CoreDataBabyEvent> dataClass)
                throws SQLException {
            super(connectionSource, dataClass);
        }
        public EventDaoImpl(ConnectionSource connectionSource,
                DatabaseTableConfig<CoreDataBabyEvent> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
        }
        
    }
    
	/**
	 * id = true makes eventId the primary key without generation, so the caller must set it, for
	 * example from generateLocalId.
	 */
	@DatabaseField(columnName = "eventId", id = true)
	public int _eventId = 0;
	
	@DatabaseField(columnName = "babyId", index = true)
   	public int _babyId = 0;

	@DatabaseField(columnName = "state")
	public int _state = 0;
	
	@DatabaseField(columnName = "type")
	public int _type = 0;
	
	@DatabaseField(columnName = "time", dataType = DataType.DATE_STRING)
	public Date _time = null;

	@DatabaseField(columnName = "modifytime", dataType = DataType.DATE_STRING)
	public Date _modifyTime = null;
	
	@DatabaseField(columnName = "event", dataType = DataType.LONG_STRING)
	public String _event = null;

	@DatabaseField(columnName = "deletedphotos", dataType = DataType.LONG_STRING)
	public String _deletedphotos = null;
    
	@DatabaseField(columnName = "attachments", dataType = DataType.LONG_STRING)
	public String _attachments = null;
    
	/**
	 * Returns null when the DAO cannot be built, since the exception is only printed.
	 */
	public static EventDaoImpl newEventDaoImpl() {
	    EventDaoImpl coreDAO = null;
        try {
            coreDAO = new EventDaoImpl(DatabaseHelper.getInstance().getConnectionSource(), 
                    CoreDataBabyEvent.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return coreDAO;
	}
	
	private static int getMinLocalId() {
        int minId = 0;
        EventDaoImpl coreDao = newEventDaoImpl();
        try {
            QueryBuilder<CoreDataBabyEvent, Integer> qb = coreDao.queryBuilder();
            qb.selectRaw("MIN(eventId)");
            qb.where().eq("state", 1);
            // MIN over no matching rows still returns one row whose column is null, and the check
            // below turns that into 0.
            GenericRawResults<String[]> rawResults = coreDao.queryRaw(qb.prepareStatementString()); 
            String[] result = rawResults.getFirstResult(); 
            if (result != null && result.length == 1 && result[0] != null ) {
                minId = Integer.valueOf(result[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
	    
	    return minId;
	}

	/**
	 * Example: a minimum of 5 is first reset to 0 and gives -1, while a minimum of -3 gives -4.
	 */
	public static int generateLocalId() {
	    int minId = getMinLocalId();
	    if ( minId > 0 ) {
	        minId = 0;
	    }
	    --minId;
	    return minId;
	}
}
