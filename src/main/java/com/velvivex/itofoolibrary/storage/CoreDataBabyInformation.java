/*
 * Maps one baby's profile row in the BabyInformation table through ORMLite, keyed by babyId, and
 * provides static helpers for that table. DAOs come either from the shared BaseDBHelper connection
 * or from a connection passed in. Both factories print any failure and return null rather than
 * throw. The upgrade methods extend an older table with the columns that later fields need, one
 * ALTER TABLE per column. alterColumnRelation and upgradeV4_2_1 go through the shared helper,
 * while the rest use the connection they are given.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;

@DatabaseTable(daoClass = CoreDataBabyInformation.InformationDaoImpl.class, tableName = "BabyInformation")
public class CoreDataBabyInformation {
	
	/**
	 * This is the primary key and ORMLite does not generate it, so the caller supplies it.
	 */
	@DatabaseField(columnName = "babyId", id = true)
    public int _babyid = 0;
    
    @DatabaseField(columnName = "name")
    public String _name = "";
    
    @DatabaseField(columnName = "born", dataType = DataType.DATE_STRING)
    public Date _born = new GregorianCalendar().getTime();
    
    /**
     * Unlike _born it has no default, so it stays null until it is set or read from its column.
     */
    @DatabaseField(columnName = "expectedborn", dataType = DataType.DATE_STRING)
    public Date _expectedborn;
    
    /**
     * A new record starts with the string "girl".
     */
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
     * Has no dataType, so ORMLite's default Date mapping is used here, not the DATE_STRING format
     * of the born fields.
     */
    @DatabaseField(columnName = "measuredTime")
    public Date _measuredTime = null;

    @DatabaseField(columnName = "heightMeasuredTime")
    public Date _heightMeasuredTime = null;
    
    @DatabaseField(columnName = "weightMeasuredTime")
    public Date _weightMeasuredTime = null;
    
    @DatabaseField(columnName = "headMeasuredTime")
    public Date _headMeasuredTime = null;
    
    @DatabaseField(columnName = "primaryGuardian")
    public String _primaryGuardian = null;
    
    @DatabaseField(columnName = "primaryRelation")
    public String _primaryRelation = null;
    
    @DatabaseField(columnName = "relation")
    public String _relation = null;
    
    @DatabaseField(columnName = "communityId")
    public int _communityId = 0;
    
    @DatabaseField(columnName = "communityName")
    public String _communityName = null;
    
    @DatabaseField(columnName = "departmentId")
    public int _departmentId = 0;
    
    @DatabaseField(columnName = "departmentName")
    public String _departmentName = null;
    
    @DatabaseField(columnName = "applications")
    public String _applications = null;
    
    @DatabaseField(columnName = "link")
    public String _link = null;
    
    @DatabaseField(columnName = "permission")
    public String _permission = null;

    @DatabaseField(columnName = "forbidden")
    public String _forbidden = null;
    
    @DatabaseField(columnName = "address")
    public String _address = null;


	public static interface InformationDao extends Dao<CoreDataBabyInformation, Integer> {

	}

	public static class InformationDaoImpl extends BaseDaoImpl<CoreDataBabyInformation, Integer> implements InformationDao {
		public InformationDaoImpl(Class<CoreDataBabyInformation> dataClass) throws SQLException {
			super(dataClass);
		}

		public InformationDaoImpl(ConnectionSource connectionSource, Class<CoreDataBabyInformation> dataClass)
				throws SQLException {
			super(connectionSource, dataClass);
		}

		public InformationDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<CoreDataBabyInformation> tableConfig)
				throws SQLException {
			super(connectionSource, tableConfig);
		}
    }
    
    /**
     * Builds the DAO on the shared helper's connection and returns null when getInstance or DAO
     * creation throws, so callers must check for null.
     */
    public static InformationDaoImpl newDaoImpl() {
    	try {
    		return new InformationDaoImpl(BaseDBHelper.getInstance().getConnectionSource(), CoreDataBabyInformation.class);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Same result as the no-argument version, but built on the given connection without calling
     * BaseDBHelper.getInstance.
     */
    public static InformationDaoImpl newDaoImpl(ConnectionSource connectionSource) {
    	try {
    		return new InformationDaoImpl(connectionSource, CoreDataBabyInformation.class);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    
	/**
	 * Removes every row and keeps the table structure.
	 */
	public static void clearTable() {
		try {
			TableUtils.clearTable(BaseDBHelper.getInstance().getConnectionSource(), CoreDataBabyInformation.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the shared helper, not a passed connection. A failed ALTER, for example when the column
	 * already exists, is only printed.
	 */
	public static void alterColumnRelation() {
		InformationDaoImpl informationDaoImpl = newDaoImpl();
		try {
			informationDaoImpl.executeRaw("ALTER TABLE BabyInformation ADD COLUMN relation STRING;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes no connection and relies on the shared helper. If the first ALTER fails, the later two
	 * are skipped.
	 */
	public static void upgradeV4_2_1() {
		InformationDaoImpl informationDaoImpl = newDaoImpl();
		try {
			informationDaoImpl.executeRaw("ALTER TABLE BabyInformation ADD COLUMN communityId INTEGER;");
			informationDaoImpl.executeRaw("ALTER TABLE BabyInformation ADD COLUMN communityName STRING;");
			informationDaoImpl.executeRaw("ALTER TABLE BabyInformation ADD COLUMN applications STRING;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void upgradeV5_0_0(ConnectionSource connectionSource) {
		// Adds link and then address on the given connection; if adding link fails, address is not
		// attempted.
		InformationDaoImpl informationDaoImpl = newDaoImpl(connectionSource);
		try {
			informationDaoImpl.executeRaw("ALTER TABLE BabyInformation ADD COLUMN link STRING;");
			informationDaoImpl.executeRaw("ALTER TABLE BabyInformation ADD COLUMN address STRING;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void upgradeV5_5_0(ConnectionSource connectionSource) {
		InformationDaoImpl informationDaoImpl = newDaoImpl(connectionSource);
		try {
			// departmentId is added without a DEFAULT clause, so rows that already existed hold
			// NULL in it.
			informationDaoImpl.executeRaw("ALTER TABLE BabyInformation ADD COLUMN departmentId INTEGER;");
			informationDaoImpl.executeRaw("ALTER TABLE BabyInformation ADD COLUMN departmentName STRING;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void upgradeV8_10_0(ConnectionSource connectionSource) {
		InformationDaoImpl informationDaoImpl = newDaoImpl(connectionSource);
		try {
			informationDaoImpl.executeRaw("ALTER TABLE BabyInformation ADD COLUMN permission STRING;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void upgradeV9_1_0(ConnectionSource connectionSource) {
		InformationDaoImpl informationDaoImpl = newDaoImpl(connectionSource);
		try {
			// The column is created with a STRING type name, and the field reads and writes it in
			// the DATE_STRING text format.
			informationDaoImpl.executeRaw("ALTER TABLE BabyInformation ADD COLUMN expectedborn STRING;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void upgradeV9_3_0(ConnectionSource connectionSource) {
		InformationDaoImpl informationDaoImpl = newDaoImpl(connectionSource);
		try {
			informationDaoImpl.executeRaw("ALTER TABLE BabyInformation ADD COLUMN primaryRelation STRING;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void upgradeV11_8_0(ConnectionSource connectionSource) {
		InformationDaoImpl informationDaoImpl = newDaoImpl(connectionSource);
		try {
			// Adds a single column; if the DAO could be built but the column already exists, the
			// SQLException is only printed.
			informationDaoImpl.executeRaw("ALTER TABLE BabyInformation ADD COLUMN forbidden STRING;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public static void upgradeV12_13_0(ConnectionSource connectionSource) {
		InformationDaoImpl informationDaoImpl = newDaoImpl(connectionSource);
		try {
			// Adds the per-measurement timestamps in the order height, weight, head; a failure
			// skips those after it.
			informationDaoImpl.executeRaw("ALTER TABLE BabyInformation ADD COLUMN heightMeasuredTime DATE;");
			informationDaoImpl.executeRaw("ALTER TABLE BabyInformation ADD COLUMN weightMeasuredTime DATE;");
			informationDaoImpl.executeRaw("ALTER TABLE BabyInformation ADD COLUMN headMeasuredTime DATE;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
