/*
 * Stand-in for com.j256.ormlite.cipher.android.apptools.OrmLiteSqliteOpenHelper of the
 * ormlite-sqlcipher bridge (not served by any registry). It is the ORMLite open helper on top of
 * SQLCipher's net.sqlcipher.database.SQLiteOpenHelper: the subclass supplies the key through
 * getPassword(), and ORMLite DAOs run over the AndroidConnectionSource of this package.
 * Only the members the project calls are here.
 */
package com.j256.ormlite.cipher.android.apptools;

import android.content.Context;

import com.j256.ormlite.cipher.android.AndroidConnectionSource;
import com.j256.ormlite.cipher.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabase.CursorFactory;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class OrmLiteSqliteOpenHelper extends SQLiteOpenHelper {

	protected AndroidConnectionSource connectionSource = new AndroidConnectionSource(this);
	private volatile boolean isOpen = true;

	public OrmLiteSqliteOpenHelper(Context context, String databaseName, CursorFactory factory, int databaseVersion) {
		super(context, databaseName, factory, databaseVersion);
	}

	/**
	 * Key of the encrypted database.
	 */
	protected abstract String getPassword();

	public abstract void onCreate(SQLiteDatabase database, ConnectionSource connectionSource);

	public abstract void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion);

	/**
	 * Throws once closed, unlike ORMLite's Android open helper, which only logs a warning and
	 * still returns the connection source.
	 */
	public ConnectionSource getConnectionSource() {
		if (!isOpen) {
			throw new IllegalStateException("Helper is closed");
		}
		return connectionSource;
	}

	public SQLiteDatabase getWritableDatabase() {
		return getWritableDatabase(getPassword());
	}

	public SQLiteDatabase getReadableDatabase() {
		return getReadableDatabase(getPassword());
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		ConnectionSource cs = getConnectionSource();
		DatabaseConnection conn = saveSpecial(cs, db);
		try {
			onCreate(db, cs);
		} finally {
			if (conn != null) {
				cs.clearSpecialConnection(conn);
			}
		}
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		ConnectionSource cs = getConnectionSource();
		DatabaseConnection conn = saveSpecial(cs, db);
		try {
			onUpgrade(db, cs, oldVersion, newVersion);
		} finally {
			if (conn != null) {
				cs.clearSpecialConnection(conn);
			}
		}
	}

	/**
	 * While SQLiteOpenHelper creates or upgrades, the database handed in must be used (asking the
	 * helper for it again would recurse), so it is saved as the special connection for that call.
	 * Returns the saved connection, or null when one was already saved.
	 */
	private static DatabaseConnection saveSpecial(ConnectionSource cs, SQLiteDatabase db) {
		if (cs.getSpecialConnection(null) != null) {
			return null;
		}
		DatabaseConnection conn = new AndroidDatabaseConnection(db, true);
		try {
			cs.saveSpecialConnection(conn);
		} catch (SQLException e) {
			throw new IllegalStateException("Could not save special connection", e);
		}
		return conn;
	}

	@Override
	public synchronized void close() {
		super.close();
		connectionSource.close();
		isOpen = false;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
		return DaoManager.createDao(getConnectionSource(), clazz);
	}

	@SuppressWarnings("unchecked")
	public <D extends RuntimeExceptionDao<T, ?>, T> D getRuntimeExceptionDao(Class<T> clazz) {
		try {
			Dao<T, ?> dao = getDao(clazz);
			return (D) new RuntimeExceptionDao<T, Object>((Dao<T, Object>) dao);
		} catch (SQLException e) {
			throw new RuntimeException("Could not create RuntimeExcepitionDao for class " + clazz, e);
		}
	}
}
