/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteStatement (see SQLiteDatabase):
 * a compiled statement of the platform's SQLite, with the members the ORMLite bridge calls.
 */
package net.sqlcipher.database;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement stmt;

    SQLiteStatement(android.database.sqlite.SQLiteStatement stmt) {
        this.stmt = stmt;
    }

    public void bindNull(int index) {
        stmt.bindNull(index);
    }

    public void bindLong(int index, long value) {
        stmt.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        stmt.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        stmt.bindString(index, value);
    }

    public void bindBlob(int index, byte[] value) {
        stmt.bindBlob(index, value);
    }

    public long executeInsert() {
        return stmt.executeInsert();
    }

    public int executeUpdateDelete() {
        return stmt.executeUpdateDelete();
    }

    public long simpleQueryForLong() {
        return stmt.simpleQueryForLong();
    }

    public void close() {
        stmt.close();
    }
}
