/*
 * Maps rows of the DiaryEvent table with ORMLite and supplies a DAO bound to DatabaseHelper's
 * shared connection source. Times are stored as date strings, and the event, deleted photo and
 * attachment data are stored as long text. Because diaryId is not generated, generateLocalId makes
 * a new id by finding the smallest diaryId among rows with state 1 and stepping one below it, or
 * below zero.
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

@DatabaseTable(daoClass=CoreDataDiaryEvent.EventDaoImpl.class, tableName="DiaryEvent")
public class CoreDataDiaryEvent {
	/**
	 * Primary key set by the caller, since it is not generated; generateLocalId supplies negative
	 * values for it.
	 */
	@DatabaseField(columnName="diaryId", id=true)
	public int _diaryId = 0;
	
	@DatabaseField(columnName="state")
	public int _state = 0;
	
	/**
	 * DATE_STRING writes the Date as formatted text in the column rather than as a number.
	 */
	@DatabaseField(columnName="time", dataType=DataType.DATE_STRING)
	public Date _time = null;

	@DatabaseField(columnName="modifytime", dataType=DataType.DATE_STRING)
	public Date _modifyTime = null;

	@DatabaseField(columnName="event", dataType=DataType.LONG_STRING)
	public String _event = null;

	@DatabaseField(columnName="deletedphotos", dataType=DataType.LONG_STRING)
	public String _deletedphotos = null;
	
	@DatabaseField(columnName="attachments", dataType=DataType.LONG_STRING)
	public String _attachments = null;
	
	///////////////////////////////////////////////////////////////////////////////////////
	//		interface define
	public interface EventDao extends Dao<CoreDataDiaryEvent, Integer> {
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	//		EventDaoImpl
	public static class EventDaoImpl extends BaseDaoImpl<CoreDataDiaryEvent, Integer> implements EventDao {

		public EventDaoImpl(Class<CoreDataDiaryEvent> dataClass) throws SQLException {
			super(dataClass);
		}
		
		public EventDaoImpl(ConnectionSource connectionSource,
				Class<CoreDataDiaryEvent> dataClass) throws SQLException {
			super(connectionSource, dataClass);
		}
		
		public EventDaoImpl(ConnectionSource connectionSource,
				DatabaseTableConfig<CoreDataDiaryEvent> tableConfig)
				throws SQLException {
			super(connectionSource, tableConfig);
		}
		
	}
	
	/**
	 * Prints and swallows any failure and returns null, so callers must check the result before
	 * use.
	 */
	public static EventDaoImpl newEventDaoImpl() {
		try {
			return new EventDaoImpl(DatabaseHelper.getInstance().getConnectionSource(), CoreDataDiaryEvent.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static int getMinLocalId() {
		EventDaoImpl eventDaoImpl = newEventDaoImpl();
		try {
			QueryBuilder<CoreDataDiaryEvent, Integer> queryBuilder = eventDaoImpl.queryBuilder();
			// Selects only the MIN aggregate, so the raw result is a single row with one column.
			queryBuilder.selectRaw("MIN(diaryId)");
			queryBuilder.where().eq("state", 1);
			GenericRawResults<String[]> rawResults = eventDaoImpl.queryRaw(queryBuilder.prepareStatementString());
			String[] resultArray = rawResults.getFirstResult();
			// When no row has state 1, MIN gives SQL NULL, so the element is null and the method
			// falls through to 0.
			if ((resultArray != null) && (resultArray.length == 1)) {
				String string = resultArray[0];
				if (string != null) {
					// Raw query results come back as strings, so the value is parsed here.
					return Integer.valueOf(string);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Returned for an empty match or after an SQLException, which generateLocalId treats like
		// having no negative ids.
		return 0;
	}
	
	public static int generateLocalId() {
		int min = getMinLocalId();
		// Clamps to zero so the result is negative: min 5 gives -1, no rows gives -1, and min -3
		// gives -4, one below the lowest existing id.
		if (min > 0) min = 0;
		--min;
		
		return min;
	}
}
