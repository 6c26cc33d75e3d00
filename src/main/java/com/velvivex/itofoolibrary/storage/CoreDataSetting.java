/*
 * Stores key-value settings in the Setting table: set_key is the string primary key and set_value
 * holds long text. Its DAO types use String as the id type, so lookups go by key. newDaoImpl
 * builds one over the shared BaseDBHelper connection source.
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
 * 用户设置
 */

@DatabaseTable(tableName = "Setting", daoClass = CoreDataSetting.InnerDaoImpl.class)
public class CoreDataSetting {
	public interface InnerDao extends Dao<CoreDataSetting, String> {}
	public static class InnerDaoImpl extends BaseDaoImpl<CoreDataSetting, String> implements InnerDao {

        public InnerDaoImpl(Class<CoreDataSetting> dataClass) throws SQLException {
			super(dataClass);
		}
		public InnerDaoImpl(ConnectionSource connectionSource, Class<CoreDataSetting> dataClass) throws SQLException {
			super(connectionSource, dataClass);
		}
		public InnerDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<CoreDataSetting> tableConfig) throws SQLException {
			super(connectionSource, tableConfig);
		}
	}

    /**
     * Errors are printed and the method returns null, so each caller must handle a missing DAO.
     */
    public static InnerDaoImpl newDaoImpl(){
        InnerDaoImpl dao = null;
        try {
            dao = new InnerDaoImpl(BaseDBHelper.getInstance().getConnectionSource(),
                    CoreDataSetting.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }

	public CoreDataSetting() {}

	/**
	 * Primary key, so createOrUpdate with an existing key overwrites that row's value instead of
	 * adding a second row.
	 */
	@DatabaseField(columnName = "set_key", id = true) public String _key = null;
	/**
	 * LONG_STRING allows values longer than an ordinary string column holds.
	 */
	@DatabaseField(columnName = "set_value", dataType = DataType.LONG_STRING) public String _value = null;
}
