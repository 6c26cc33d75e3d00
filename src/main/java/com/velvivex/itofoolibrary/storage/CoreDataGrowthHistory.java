package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Date;

/**
 * One growth record (height, weight, head perimeter) of a baby. The table has no primary key;
 * rows are found by babyId and growthId.
 */
@DatabaseTable(tableName = "GrowthHistory", daoClass = CoreDataGrowthHistory.DaoImpl.class)
public class CoreDataGrowthHistory {

    public interface MyDao extends Dao<CoreDataGrowthHistory, Void> {
    }

    public static class DaoImpl extends BaseDaoImpl<CoreDataGrowthHistory, Void> implements MyDao {
        public DaoImpl(Class<CoreDataGrowthHistory> dataClass) throws SQLException {
            super(dataClass);
        }
        public DaoImpl(ConnectionSource connectionSource, Class<CoreDataGrowthHistory> dataClass) throws SQLException {
            super(connectionSource, dataClass);
        }
        public DaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<CoreDataGrowthHistory> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
        }
    }

    public static DaoImpl newDaoImpl(){
        DaoImpl dao = null;
        try {
            dao = new DaoImpl(BaseDBHelper.getInstance().getConnectionSource(),
                    CoreDataGrowthHistory.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }

    public static DaoImpl newDaoImpl(ConnectionSource connectionSource){
        DaoImpl dao = null;
        try {
            dao = new DaoImpl(connectionSource, CoreDataGrowthHistory.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }

	//
    // 结构
	//
    @DatabaseField(columnName = "babyId") public int _babyId = 0;
    @DatabaseField(columnName = "growthId") public int _growthId = 0;				//服务器记录ID
    @DatabaseField(columnName = "date", dataType = DataType.DATE_STRING) public Date _date = new Date();	//测量日期
    @DatabaseField(columnName = "tall") public double _tall = 0;					//身高, 0: 未测量
    @DatabaseField(columnName = "weight") public double _weight = 0;				//体重, 0: 未测量
    @DatabaseField(columnName = "headPerimeter") public double _headPerimeter = 0;	//头围, 0: 未测量
    /**
     * 0: saved on the server, otherwise still being submitted; the column is added by upgradeV4_1_1.
     */
    @DatabaseField(columnName = "state") public int _state = 0;
    /**
     * 1 when a guardian entered the record; the columns isguardian and userid are added by
     * upgradeV9_5_0.
     */
    @DatabaseField(columnName = "isguardian") public int _isguardian = 0;
    @DatabaseField(columnName = "userid") public int _userid = 0;

    public CoreDataGrowthHistory() {
        super();
    }

    /**
     * Field-by-field copy; the date is copied too, so changing it leaves this record unchanged.
     */
    public CoreDataGrowthHistory copy() {
        CoreDataGrowthHistory out = new CoreDataGrowthHistory();
        out._babyId = _babyId;
        out._growthId = _growthId;
        out._date = (_date != null) ? new Date(_date.getTime()) : null;
        out._tall = _tall;
        out._weight = _weight;
        out._headPerimeter = _headPerimeter;
        out._state = _state;
        out._isguardian = _isguardian;
        out._userid = _userid;
        return out;
    }

	/**
	 * v4.1.1 for table GrowthHistory
	 */
	public static void upgradeV4_1_1(ConnectionSource connectionSource) {
		DaoImpl dao = newDaoImpl(connectionSource);
		try {
			//添加新列
			dao.executeRaw("ALTER TABLE GrowthHistory ADD COLUMN state INTEGER DEFAULT 0;");
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * v9.5.0 for table GrowthHistory
	 */
	public static void upgradeV9_5_0(ConnectionSource connectionSource) {
		DaoImpl dao = newDaoImpl(connectionSource);
		try {
			//添加新列
			dao.executeRaw("ALTER TABLE GrowthHistory ADD COLUMN isguardian INTEGER DEFAULT 0;");
			dao.executeRaw("ALTER TABLE GrowthHistory ADD COLUMN userid INTEGER DEFAULT 0;");
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
}
