/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (the served AAR's Java
 * classes call into a JNI library built for Android only, which a JVM cannot load). It keeps the
 * members this app and the ORMLite bridge call and hands the work to the platform's SQLite
 * (android.database.sqlite). The key is accepted but not applied: the stand-in's files are plain SQLite.
 */
package net.sqlcipher.database;

import android.database.Cursor;

public class SQLiteDatabase {
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    /** Creates cursors for queries; accepted for the signatures, the platform's cursors are used. */
    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Password and factory are dropped, so any password opens the file, while SQLCipher fails to
     * read a file keyed with a different one.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    /** Runs a statement that may return rows (PRAGMA, SELECT of a function), ignoring them. */
    public void rawExecSQL(String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    /** The platform binds query arguments as text; SQLite's column affinity compares them as stored. */
    public Cursor rawQuery(String sql, Object[] args) {
        String[] texts = null;
        if (args != null) {
            texts = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                texts[i] = args[i] == null ? null : String.valueOf(args[i]);
            }
        }
        return db.rawQuery(sql, texts);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
