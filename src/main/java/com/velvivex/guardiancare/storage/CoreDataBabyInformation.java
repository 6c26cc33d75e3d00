/*
 * Maps the BabyInformation table, one row per baby keyed by babyId, and gives a typed DAO opened
 * on the DatabaseHelper connection source. A new object starts with the current time as birth
 * date, sex "girl" and zero measurements until its fields are set.
 */
package com.velvivex.guardiancare.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * ORMLite builds InformationDaoImpl for this class because of daoClass, and its constructors only
 * pass their arguments through to BaseDaoImpl.
 */
@DatabaseTable(tableName = "BabyInformation", daoClass = CoreDataBabyInformation.InformationDaoImpl.class)
public class CoreDataBabyInformation {
	
	public interface InformationDao extends Dao<CoreDataBabyInformation,Integer>{};
    public static class InformationDaoImpl extends BaseDaoImpl<CoreDataBabyInformation,Integer> implements InformationDao {
        public InformationDaoImpl(Class<CoreDataBabyInformation> dataClass)
                throws SQLException {
            super(dataClass);
        }
        public InformationDaoImpl(ConnectionSource connectionSource, Class<CoreDataBabyInformation> dataClass)
                throws SQLException {
            super(connectionSource, dataClass);
        }
        public InformationDaoImpl(ConnectionSource connectionSource,
                DatabaseTableConfig<CoreDataBabyInformation> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
        }
    }
    
	/**
	 * babyId is the primary key and is not generated, so it must be set before the row is created.
	 */
	@DatabaseField(columnName = "babyId", id = true)
	public int _babyid = 0;
	
	@DatabaseField(columnName = "name")
	public String _name = null;
	
	@DatabaseField(columnName = "born", dataType = DataType.DATE_STRING)
	public Date _born = new GregorianCalendar().getTime();
	
	@DatabaseField(columnName = "sex")
	public String _sex = "girl";
	
	@DatabaseField(columnName = "photo")
	public String _photo = null;

	@DatabaseField(columnName = "height")
	public double _height = 0.0;
	
	@DatabaseField(columnName = "weight")
	public double _weight = 0.0;

	@DatabaseField(columnName = "head")
	public double _head = 0.0;
	
	/**
	 * Unlike born, no dataType is given, so ORMLite stores this Date with its default Date mapping
	 * rather than as a string.
	 */
	@DatabaseField(columnName = "measuredTime")
	public Date _measuredTime = null;
	
	
	@DatabaseField(columnName = "primaryGuardian")
	public String _primaryGuardian = null;
	
	/**
	 * Returns null when construction fails, because the exception is only printed.
	 */
	public static InformationDaoImpl newDaoImpl() {
	    InformationDaoImpl coreDao = null;
        try {
            coreDao = new InformationDaoImpl(DatabaseHelper.getInstance().getConnectionSource(), 
                    CoreDataBabyInformation.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return coreDao;
	}
}
