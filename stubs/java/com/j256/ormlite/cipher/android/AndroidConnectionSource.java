/*
 * Stand-in for com.j256.ormlite.cipher.android.AndroidConnectionSource of the ormlite-sqlcipher
 * bridge (not served by any registry): the ORMLite ConnectionSource over one SQLCipher database
 * opened through OrmLiteSqliteOpenHelper. Single connection, as on Android.
 */
package com.j256.ormlite.cipher.android;

import com.j256.ormlite.cipher.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.db.SqliteAndroidDatabaseType;
import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.j256.ormlite.support.BaseConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

public class AndroidConnectionSource extends BaseConnectionSource implements ConnectionSource {

	private static final Logger logger = LoggerFactory.getLogger(AndroidConnectionSource.class);

	private final OrmLiteSqliteOpenHelper helper;
	private DatabaseConnection connection = null;
	private volatile boolean isOpen = true;
	private final DatabaseType databaseType = new SqliteAndroidDatabaseType();

	public AndroidConnectionSource(OrmLiteSqliteOpenHelper helper) {
		this.helper = helper;
	}

	@Override
	public DatabaseConnection getReadOnlyConnection(String tableName) throws SQLException {
		return getReadWriteConnection(tableName);
	}

	@Override
	public DatabaseConnection getReadWriteConnection(String tableName) throws SQLException {
		DatabaseConnection conn = getSavedConnection();
		if (conn != null) {
			return conn;
		}
		if (connection == null) {
			SQLiteDatabase db;
			try {
				db = helper.getWritableDatabase();
			} catch (android.database.SQLException e) {
				throw new SQLException("Getting a writable database from helper " + helper + " failed", e);
			}
			connection = new AndroidDatabaseConnection(db, true);
		}
		return connection;
	}

	@Override
	public void releaseConnection(DatabaseConnection connection) {
		// the one connection stays open until the helper closes
	}

	@Override
	public boolean saveSpecialConnection(DatabaseConnection connection) throws SQLException {
		return saveSpecial(connection);
	}

	@Override
	public void clearSpecialConnection(DatabaseConnection connection) {
		clearSpecial(connection, logger);
	}

	@Override
	public void close() {
		isOpen = false;
		// The library's close only clears the open flag. This one also drops the cached
		// connection, so a later getReadWriteConnection gets the helper's database again while
		// isOpen still reports false.
		connection = null;
	}

	@Override
	public void closeQuietly() {
		close();
	}

	@Override
	public DatabaseType getDatabaseType() {
		return databaseType;
	}

	@Override
	public boolean isOpen(String tableName) {
		return isOpen;
	}

	@Override
	public boolean isSingleConnection(String tableName) {
		return true;
	}
}
