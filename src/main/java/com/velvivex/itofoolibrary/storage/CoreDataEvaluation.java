/*
 * Caches comment data in the Evaluation table through ORMLite: each row holds the JSON text and
 * its creation time, keyed by evaluationId. The DAO is built either on the shared BaseDBHelper
 * connection or on a connection handed in, as upgradeV5_5_1 does when it adds the fid and category
 * columns.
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
import java.util.Date;

/**
 * 评价 (comment data) cached by its serial number; rows without one are found by fid and category.
 */
@DatabaseTable(tableName = "Evaluation", daoClass = CoreDataEvaluation.InnerDao.class)
public class CoreDataEvaluation {

	public interface MyDao extends Dao<CoreDataEvaluation, Integer> {}
	/**
	 * InnerDao is the ORMLite implementation named in the table annotation; MyDao only fixes its
	 * entity and id types.
	 */
	public static class InnerDao extends BaseDaoImpl<CoreDataEvaluation, Integer> implements MyDao {

		public InnerDao(Class<CoreDataEvaluation> dataClass) throws SQLException {
			super(dataClass);
		}
		public InnerDao(ConnectionSource connectionSource, Class<CoreDataEvaluation> dataClass) throws SQLException {
			super(connectionSource, dataClass);
		}
		public InnerDao(ConnectionSource connectionSource, DatabaseTableConfig<CoreDataEvaluation> tableConfig) throws SQLException {
			super(connectionSource, tableConfig);
		}
	}

    public static InnerDao newDaoImpl(){
        InnerDao dao = null;
        try {
            dao = new InnerDao(BaseDBHelper.getInstance().getConnectionSource(),
                    CoreDataEvaluation.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }

    /**
     * Same as the no-argument newDaoImpl, but on the given connection; it also returns null when
     * construction fails.
     */
    public static InnerDao newDaoImpl(ConnectionSource connectionSource){
        InnerDao dao = null;
        try {
            dao = new InnerDao(connectionSource, CoreDataEvaluation.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }

	public CoreDataEvaluation() {}

	@DatabaseField(columnName = "evaluationId", id = true) public int _evaluationId = 0;
	@DatabaseField(columnName = "evaluation", dataType = DataType.LONG_STRING) public String _evaluation = null;	//JSON
	/**
	 * DATE_STRING stores the date as formatted text instead of a number.
	 */
	@DatabaseField(columnName = "createTime", dataType = DataType.DATE_STRING) public Date _createTime = null;
	/**
	 * The columns fid and category are added by upgradeV5_5_1.
	 */
	@DatabaseField(columnName = "fid") public int _fid = 0;
	@DatabaseField(columnName = "category") public int _category = 0;

	/**
	 * v5.5.1 for table Evaluation
	 */
	public static void upgradeV5_5_1(ConnectionSource connectionSource) {
		InnerDao dao = newDaoImpl(connectionSource);
		if (dao == null) {
			return;
		}
		// Both statements share one try, so if the first ALTER fails, for example because fid
		// already exists, category is not added either and the exception is only printed.
		try {
			//添加新列
			dao.executeRaw("ALTER TABLE Evaluation ADD COLUMN fid INTEGER DEFAULT 0;");
			dao.executeRaw("ALTER TABLE Evaluation ADD COLUMN category INTEGER DEFAULT 0;");
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
}
