/*
 * Maps each baby's settings to one row of the BabySetting table through ORMLite; newDaoImpl builds
 * a DAO on the shared BaseDBHelper connection, and the class fields are the columns. All the
 * settings sit in one JSON text in set_value, so reading or changing a single setting means
 * parsing and rewriting the whole value.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

/**
 * 宝贝设置: one JSON object of settings per baby.
 */
@DatabaseTable(tableName = "BabySetting", daoClass = CoreDataBabySetting.InnerDaoImpl.class)
public class CoreDataBabySetting {
	public interface InnerDao extends Dao<CoreDataBabySetting, Integer> {}
	public static class InnerDaoImpl extends BaseDaoImpl<CoreDataBabySetting, Integer> implements InnerDao {

        public InnerDaoImpl(Class<CoreDataBabySetting> dataClass) throws SQLException {
			super(dataClass);
		}
		public InnerDaoImpl(ConnectionSource connectionSource, Class<CoreDataBabySetting> dataClass) throws SQLException {
			super(connectionSource, dataClass);
		}
		public InnerDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<CoreDataBabySetting> tableConfig) throws SQLException {
			super(connectionSource, tableConfig);
		}
	}

    /**
     * Returns null when the DAO can't be built, after printing the exception, so callers must
     * check for null before using it.
     */
    public static InnerDaoImpl newDaoImpl(){
        InnerDaoImpl dao = null;
        try {
            dao = new InnerDaoImpl(BaseDBHelper.getInstance().getConnectionSource(),
                    CoreDataBabySetting.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }

	/**
	 * ORMLite needs this no-argument constructor to create objects for the rows it reads.
	 */
	public CoreDataBabySetting() {}

	/**
	 * The baby id is the primary key, so saving a baby's settings again overwrites them.
	 */
	@DatabaseField(columnName = "babyId", id = true) public int _babyId = 0;
	/**
	 * LONG_STRING stores the text as an unbounded text column rather than a limited varchar.
	 */
	@DatabaseField(columnName = "set_value", dataType = DataType.LONG_STRING) public String _value = null;
}
