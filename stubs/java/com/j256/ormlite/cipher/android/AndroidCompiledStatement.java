/*
 * Stand-in for com.j256.ormlite.cipher.android.AndroidCompiledStatement of the ormlite-sqlcipher
 * bridge (not served by any registry): an ORMLite CompiledStatement run on a
 * net.sqlcipher.database.SQLiteDatabase. Arguments are bound as values, never spliced into SQL.
 */
package com.j256.ormlite.cipher.android;

import android.database.Cursor;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.StatementBuilder.StatementType;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class AndroidCompiledStatement implements CompiledStatement {

	private final String sql;
	private final SQLiteDatabase db;
	private final StatementType type;

	private Cursor cursor;
	private List<Object> args;
	private Integer max;

	public AndroidCompiledStatement(String sql, SQLiteDatabase db, StatementType type) {
		this.sql = sql;
		this.db = db;
		this.type = type;
	}

	@Override
	public int getColumnCount() throws SQLException {
		return getCursor().getColumnCount();
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		return getCursor().getColumnName(column);
	}

	@Override
	public DatabaseResults runQuery(ObjectCache objectCache) throws SQLException {
		if (!type.isOkForQuery()) {
			throw new IllegalArgumentException("Cannot call query on a " + type + " statement");
		}
		return new AndroidDatabaseResults(getCursor(), objectCache, false);
	}

	@Override
	public int runUpdate() throws SQLException {
		if (!type.isOkForUpdate()) {
			throw new IllegalArgumentException("Cannot call update on a " + type + " statement");
		}
		String finalSql = (max == null) ? sql : sql + " LIMIT " + max;
		return execSql(db, "runUpdate", finalSql, getArgArray());
	}

	@Override
	public int runExecute() throws SQLException {
		if (!type.isOkForExecute()) {
			throw new IllegalArgumentException("Cannot call execute on a " + type + " statement");
		}
		return execSql(db, "runExecute", sql, getArgArray());
	}

	@Override
	public void close() throws SQLException {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (android.database.SQLException e) {
				throw new SQLException("Problems closing Android cursor", e);
			}
		}
	}

	@Override
	public void closeQuietly() {
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void cancel() {
		// queries are not cancelled
	}

	@Override
	public void setObject(int parameterIndex, Object obj, SqlType sqlType) throws SQLException {
		if (cursor != null) {
			throw new SQLException("Query already run. Cannot add argument values.");
		}
		if (args == null) {
			args = new ArrayList<Object>();
		}
		if (sqlType == SqlType.BLOB || sqlType == SqlType.BIG_DECIMAL) {
			throw new SQLException("Invalid Android type: " + sqlType);
		}
		while (args.size() <= parameterIndex) {
			args.add(null);
		}
		// Each value is kept as given. The library's statement stores most argument types as their
		// toString() form and throws for types it does not know. Here only getArgArray changes
		// anything, turning booleans into 1 or 0.
		args.set(parameterIndex, obj);
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		if (cursor != null) {
			throw new SQLException("Query already run. Cannot set max rows.");
		}
		this.max = max;
	}

	@Override
	public void setQueryTimeout(long millis) {
		// no timeout on Android
	}

	@Override
	public String getStatement() {
		return sql;
	}

	public Cursor getCursor() throws SQLException {
		if (cursor == null) {
			String finalSql = null;
			try {
				finalSql = (max == null) ? sql : sql + " LIMIT " + max;
				cursor = db.rawQuery(finalSql, getArgArray());
			} catch (android.database.SQLException e) {
				throw new SQLException("Problems executing Android query: " + finalSql, e);
			}
		}
		return cursor;
	}

	private Object[] getArgArray() {
		if (args == null) {
			return new Object[0];
		}
		return AndroidDatabaseConnection.toQueryArgs(args.toArray());
	}

	/**
	 * Runs a statement and returns the number of rows it changed.
	 */
	static int execSql(SQLiteDatabase db, String label, String finalSql, Object[] argArray) throws SQLException {
		try {
			db.execSQL(finalSql, argArray);
		} catch (android.database.SQLException e) {
			throw new SQLException("Problems executing " + label + " Android statement: " + finalSql, e);
		}
		int result;
		SQLiteStatement stmt = null;
		try {
			stmt = db.compileStatement("SELECT CHANGES()");
			result = (int) stmt.simpleQueryForLong();
		} catch (android.database.SQLException e) {
			result = 1;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return result;
	}
}
