/*
 * Stand-in for com.j256.ormlite.cipher.android.AndroidDatabaseConnection of the ormlite-sqlcipher
 * bridge (not served by any registry): an ORMLite DatabaseConnection that runs statements on a
 * net.sqlcipher.database.SQLiteDatabase. Results are read with ormlite-android's
 * AndroidDatabaseResults (net.sqlcipher.Cursor is an android.database.Cursor).
 */
package com.j256.ormlite.cipher.android;

import android.database.Cursor;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.GenericRowMapper;
import com.j256.ormlite.stmt.StatementBuilder.StatementType;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.GeneratedKeyHolder;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class AndroidDatabaseConnection implements DatabaseConnection {

	private static final Object[] NO_ARGS = new Object[0];

	private final SQLiteDatabase db;
	private final boolean readWrite;

	public AndroidDatabaseConnection(SQLiteDatabase db, boolean readWrite) {
		this.db = db;
		this.readWrite = readWrite;
	}

	@Override
	public boolean isAutoCommitSupported() {
		return true;
	}

	@Override
	public boolean isAutoCommit() throws SQLException {
		try {
			return !db.inTransaction();
		} catch (android.database.SQLException e) {
			throw new SQLException("problems getting auto-commit from database", e);
		}
	}

	@Override
	public void setAutoCommit(boolean autoCommit) {
		// Android has no auto-commit switch: turning it off opens a transaction, turning it on
		// commits the open one.
		if (autoCommit) {
			if (db.inTransaction()) {
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		} else {
			if (!db.inTransaction()) {
				db.beginTransaction();
			}
		}
	}

	@Override
	public Savepoint setSavePoint(String name) throws SQLException {
		try {
			db.beginTransaction();
			return new OurSavePoint(name);
		} catch (android.database.SQLException e) {
			throw new SQLException("problems beginning transaction " + name, e);
		}
	}

	public boolean isReadWrite() {
		return readWrite;
	}

	@Override
	public void commit(Savepoint savepoint) throws SQLException {
		try {
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (android.database.SQLException e) {
			throw new SQLException("problems committing transaction", e);
		}
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		try {
			// ending without setTransactionSuccessful rolls back
			db.endTransaction();
		} catch (android.database.SQLException e) {
			throw new SQLException("problems rolling back transaction", e);
		}
	}

	@Override
	public void releaseSavePoint(Savepoint savePoint) {
		// nested transactions of SQLiteDatabase need no release
	}

	@Override
	public int executeStatement(String statementStr, int resultFlags) throws SQLException {
		return AndroidCompiledStatement.execSql(db, statementStr, statementStr, NO_ARGS);
	}

	@Override
	public CompiledStatement compileStatement(String statement, StatementType type, FieldType[] argFieldTypes,
			int resultFlags, boolean cacheStore) {
		return new AndroidCompiledStatement(statement, db, type);
	}

	@Override
	public int insert(String statement, Object[] args, FieldType[] argFieldTypes, GeneratedKeyHolder keyHolder)
			throws SQLException {
		SQLiteStatement stmt = null;
		try {
			stmt = db.compileStatement(statement);
			bindArgs(stmt, args, argFieldTypes);
			long rowId = stmt.executeInsert();
			if (keyHolder != null) {
				keyHolder.addKey(rowId);
			}
			return 1;
		} catch (android.database.SQLException e) {
			throw new SQLException("inserting to database failed: " + statement, e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	@Override
	public int update(String statement, Object[] args, FieldType[] argFieldTypes) throws SQLException {
		return updateOrDelete(statement, args, argFieldTypes, "updated");
	}

	@Override
	public int delete(String statement, Object[] args, FieldType[] argFieldTypes) throws SQLException {
		return updateOrDelete(statement, args, argFieldTypes, "deleted");
	}

	private int updateOrDelete(String statement, Object[] args, FieldType[] argFieldTypes, String label)
			throws SQLException {
		SQLiteStatement stmt = null;
		try {
			stmt = db.compileStatement(statement);
			bindArgs(stmt, args, argFieldTypes);
			return stmt.executeUpdateDelete();
		} catch (android.database.SQLException e) {
			throw new SQLException(label + " in database failed: " + statement, e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	@Override
	public <T> Object queryForOne(String statement, Object[] args, FieldType[] argFieldTypes,
			GenericRowMapper<T> rowMapper, ObjectCache objectCache) throws SQLException {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(statement, toQueryArgs(args));
			AndroidDatabaseResults results = new AndroidDatabaseResults(cursor, objectCache, true);
			if (!results.first()) {
				return null;
			}
			T first = rowMapper.mapRow(results);
			if (results.next()) {
				return MORE_THAN_ONE;
			}
			return first;
		} catch (android.database.SQLException e) {
			throw new SQLException("queryForOne from database failed: " + statement, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public long queryForLong(String statement) throws SQLException {
		SQLiteStatement stmt = null;
		try {
			stmt = db.compileStatement(statement);
			return stmt.simpleQueryForLong();
		} catch (android.database.SQLException e) {
			throw new SQLException("queryForLong from database failed: " + statement, e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	@Override
	public long queryForLong(String statement, Object[] args, FieldType[] argFieldTypes) throws SQLException {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(statement, toQueryArgs(args));
			AndroidDatabaseResults results = new AndroidDatabaseResults(cursor, null, false);
			if (results.first()) {
				return results.getLong(0);
			}
			return 0L;
		} catch (android.database.SQLException e) {
			throw new SQLException("queryForLong from database failed: " + statement, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void close() throws SQLException {
		try {
			db.close();
		} catch (android.database.SQLException e) {
			throw new SQLException("problems closing the database connection", e);
		}
	}

	@Override
	public void closeQuietly() {
		try {
			close();
		} catch (SQLException e) {
			// ignored
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		try {
			return !db.isOpen();
		} catch (android.database.SQLException e) {
			throw new SQLException("problems detecting if the database is closed", e);
		}
	}

	@Override
	public boolean isTableExists(String tableName) {
		Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?",
				new Object[] { tableName });
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	@Override
	public Connection getUnderlyingConnection() {
		return null;
	}

	/**
	 * Booleans go to SQLite as 1/0; everything else is bound as it is.
	 */
	static Object[] toQueryArgs(Object[] args) {
		if (args == null) {
			return NO_ARGS;
		}
		Object[] out = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			// The library's connection hands query arguments to rawQuery as their toString()
			// forms. This stub keeps each object as it is and only maps true to 1 and false to 0.
			out[i] = (arg instanceof Boolean) ? (((Boolean) arg) ? 1L : 0L) : arg;
		}
		return out;
	}

	private static void bindArgs(SQLiteStatement stmt, Object[] args, FieldType[] argFieldTypes) throws SQLException {
		if (args == null) {
			return;
		}
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			if (arg == null) {
				stmt.bindNull(i + 1);
				continue;
			}
			SqlType sqlType = argFieldTypes[i].getSqlType();
			switch (sqlType) {
				case STRING:
				case LONG_STRING:
				case CHAR:
				// A DATE argument is bound as its string here, while the library's bindArgs throws
				// its invalid-type SQLException for DATE.
				case DATE:
					stmt.bindString(i + 1, arg.toString());
					break;
				case BOOLEAN:
				case BYTE:
				case SHORT:
				case INTEGER:
				case LONG:
					// Boolean arguments are bound as 1 or 0 here, while the library casts every
					// value of these types to Number.
					if (arg instanceof Boolean) {
						stmt.bindLong(i + 1, ((Boolean) arg) ? 1L : 0L);
					} else {
						stmt.bindLong(i + 1, ((Number) arg).longValue());
					}
					break;
				case FLOAT:
				case DOUBLE:
					stmt.bindDouble(i + 1, ((Number) arg).doubleValue());
					break;
				case BYTE_ARRAY:
				case SERIALIZABLE:
					stmt.bindBlob(i + 1, (byte[]) arg);
					break;
				case BLOB:
				case BIG_DECIMAL:
					throw new SQLException("Invalid Android type: " + sqlType);
				// An unlisted type is bound as its string form in this stub, while the library
				// throws an SQLException for an unknown argument type.
				default:
					stmt.bindString(i + 1, arg.toString());
					break;
			}
		}
	}

	private static class OurSavePoint implements Savepoint {
		private final String name;

		OurSavePoint(String name) {
			this.name = name;
		}

		@Override
		public int getSavepointId() {
			return 0;
		}

		@Override
		public String getSavepointName() {
			return name;
		}
	}
}
