/*
 * Stores photo-publishing records in the PhotoDistribute table, keyed by a string slot key. Each
 * row holds the community, user and status, plus babies, photos, local paths and uploaded photos
 * as strings, and create and modify times. Besides the DAO plumbing, clearTable empties the table.
 * generateLocalId derives a new id from the smallest stored id, read by getMinLocalId, so locally
 * generated ids are negative and each is one below the current minimum.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Date;

@DatabaseTable(tableName = "PhotoDistribute", daoClass = CoreDataPhotoDistribute.DaoImpl.class)
public class CoreDataPhotoDistribute {
	public interface CoreDataPhotoDistributeDao extends Dao<CoreDataPhotoDistribute, Integer> {}
	public static class DaoImpl extends BaseDaoImpl<CoreDataPhotoDistribute, Integer> implements CoreDataPhotoDistributeDao {
		public DaoImpl(Class<CoreDataPhotoDistribute> dataClass) throws SQLException {
			super(dataClass);
		}
		public DaoImpl(ConnectionSource connectionSource, Class<CoreDataPhotoDistribute> dataClass) throws SQLException {
			super(connectionSource, dataClass);
		}
		public DaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<CoreDataPhotoDistribute> tableConfig) throws SQLException {
			super(connectionSource, tableConfig);
		}
	}

	public static DaoImpl newDaoImpl(){
		DaoImpl dao = null;
		try {
			dao = new DaoImpl(BaseDBHelper.getInstance().getConnectionSource(),
					CoreDataPhotoDistribute.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dao;
	}

	/**
	 * Column-name constants shared by the field annotations and the raw MIN query, so a column
	 * rename is made in one place.
	 */
	public static final String COLUMN_KEY = "key";
	public static final String COLUMN_COMMUNITYID = "communityid";
	public static final String COLUMN_ID = "id";			//云端记录的ID值

	/**
	 * The string key, not the numeric id, is the primary key, so the id column carries no
	 * uniqueness constraint.
	 */
	@DatabaseField(columnName = COLUMN_KEY, id = true) public String key = null;			//关联槽位
	@DatabaseField(columnName = COLUMN_COMMUNITYID) public int communityid = 0;				//关联的社区
	@DatabaseField(columnName = COLUMN_ID) public int id = 0;								//云端记录的ID值
	@DatabaseField (columnName = "userid") public int userid = 0;							//关联用户id号
	@DatabaseField (columnName = "status") public int status = 0;							//状态
	@DatabaseField (columnName = "babies") public String babies = null;						//待发布的宝宝
	@DatabaseField (columnName = "photos") public String photos = null;						//待发布的照片
	@DatabaseField (columnName = "localpaths") public String localpaths = null;				//图片的本地路径
	@DatabaseField (columnName = "uploads") public String uploads = null;					//已经上传的照片
	@DatabaseField (columnName = "createtime") public Date createtime = null;
	@DatabaseField (columnName = "modifytime") public Date modifytime = null;

	//
	// 工具类
	//
	public static void clearTable() {
		try {
			ConnectionSource connectionSource = BaseDBHelper.getInstance().getConnectionSource();
			// Deletes every row but keeps the table; errors are printed and ignored.
			TableUtils.clearTable(connectionSource, CoreDataPhotoDistribute.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int getMinLocalId() {
		int minId = 0;
		try {
			BaseDBHelper dbHelper = BaseDBHelper.getInstance();
			RuntimeExceptionDao<CoreDataPhotoDistribute, Integer> dao = dbHelper.getRuntimeExceptionDao(CoreDataPhotoDistribute.class);
			QueryBuilder<CoreDataPhotoDistribute, Integer> qb = dao.queryBuilder();
			// Selects MIN(id) over the whole table; on an empty table SQL returns one row holding
			// NULL, which the check below turns into the default 0.
			qb.selectRaw("MIN(" + CoreDataPhotoDistribute.COLUMN_ID + ")");
			GenericRawResults<String[]> results = dao.queryRaw(qb.prepareStatementString());
			String[] values = results.getFirstResult();
			// No row, a wrong column count or a null value all keep minId at 0; a non-numeric
			// value throws, is caught below, and also leaves 0.
			if (values != null && values.length == 1 && values[0] != null) {
				minId = Integer.valueOf(values[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return minId;
	}


	/**
	 * Returns a fresh negative id: take the smallest stored id, clamp it to 0 if positive, then
	 * subtract 1. Ids {5, 9} give min 5, clamped to 0, result -1; ids {-3, 7} give -4; an empty
	 * table gives 0, then -1.
	 */
	public static int generateLocalId() {
		int minId = getMinLocalId();
		if (minId > 0) {
			minId = 0;
		}
		minId = minId-1;
		return minId;
	}

}
