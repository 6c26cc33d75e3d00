/*
 * Maps one row per baby, keyed by babyId, in the KeeperPermission table, with three long-text
 * columns: forbidden, communityInvalid and permit. ORMLite builds DAOs for the class through the
 * nested InnerDaoImpl named as daoClass in the annotation. newDaoImpl builds one directly over the
 * shared BaseDBHelper connection source. upgradeV4_2_0 brings an older table up to this shape by
 * adding the two later columns with raw ALTER statements.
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
 * 带宝宝设置权限
 */

@DatabaseTable(tableName = "KeeperPermission", daoClass = CoreDataKeeperPermission.InnerDaoImpl.class)
public class CoreDataKeeperPermission {
	public interface InnerDao extends Dao<CoreDataKeeperPermission, Integer> {}
	public static class InnerDaoImpl extends BaseDaoImpl<CoreDataKeeperPermission, Integer> implements InnerDao {

		public InnerDaoImpl(Class<CoreDataKeeperPermission> dataClass)
				throws SQLException {
			super(dataClass);
		}
		public InnerDaoImpl(ConnectionSource connectionSource,
				Class<CoreDataKeeperPermission> dataClass) throws SQLException {
			super(connectionSource, dataClass);
		}
		public InnerDaoImpl(ConnectionSource connectionSource,
				DatabaseTableConfig<CoreDataKeeperPermission> tableConfig)
				throws SQLException {
			super(connectionSource, tableConfig);
		}
	}

    /**
     * babyId is the id column, so queryForId and createOrUpdate locate rows by baby; an unset
     * record carries 0.
     */
    @DatabaseField(columnName = "babyId", id = true) public int _babyId = 0;
    /**
     * LONG_STRING maps to a text column, so the value is not held to the default string column
     * width.
     */
    @DatabaseField(columnName = "forbidden", dataType = DataType.LONG_STRING) public String _forbidden = null;

	@DatabaseField(columnName = "communityInvalid", dataType = DataType.LONG_STRING) public String _communityInvalid = null;

	@DatabaseField(columnName = "permit", dataType = DataType.LONG_STRING) public String _permit = null;

    public CoreDataKeeperPermission() {
        super();
    }

    /**
     * Any exception during construction is printed and swallowed, so the result is null on failure
     * and callers must check it before use.
     */
    public static InnerDaoImpl newDaoImpl(){
        InnerDaoImpl dao = null;
        try {
            dao = new InnerDaoImpl(BaseDBHelper.getInstance().getConnectionSource(),
                    CoreDataKeeperPermission.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }

	/**
	 * v4.2.0 for table KeeperPermission
	 */
	public static void upgradeV4_2_0(ConnectionSource connectionSource) {
		// The DAO comes from newDaoImpl over the helper's connection source; the connectionSource
		// argument is not read.
		InnerDaoImpl dao = newDaoImpl();
		try {
			//添加新列
			dao.executeRaw("ALTER TABLE KeeperPermission ADD COLUMN communityInvalid LONG_STRING;");
			// Both ALTERs share one try block, so if the first fails, for instance because the
			// column already exists, this one is skipped.
			dao.executeRaw("ALTER TABLE KeeperPermission ADD COLUMN permit LONG_STRING;");
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}


}
