/*
 * Holds one shared SQLCipher-backed ORMLite open helper in a static field and prepares the
 * database file before it is opened. getInstance asks the application to initialize the database
 * when the field is empty, and freeInstance closes the helper and clears the field so the next
 * getInstance starts over. checkEncryptDatabase works on the files directly: it either copies an
 * old plain file into a new encrypted one, or deletes an encrypted file that the given password
 * cannot open.
 */
package com.velvivex.itofoolibrary.storage;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.j256.ormlite.cipher.android.apptools.OrmLiteSqliteOpenHelper;
import com.velvivex.itofoolibrary.BaseApplication;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class BaseDBHelper extends OrmLiteSqliteOpenHelper {
	
	protected static final String DATABASE_ENCRYPT_NAME = "itofoo-encrypt.db";
	protected static final String DATABASE_OLD_NAME = "itofoo.db"; 
	/**
	 * Nothing in this class assigns a non-null value here; if initializeDatabase leaves it null,
	 * getInstance returns null.
	 */
	protected static BaseDBHelper databaseHelper = null;

	protected final String mPassword;
	
	
	/**
	 * Passes null as the cursor factory; the password is kept for getPassword, which the base
	 * helper calls when it opens the database.
	 */
	public BaseDBHelper(Context context, String databaseFilename, String password, int version) {
		super(context, databaseFilename, null, version);
		mPassword = password;
	}

	//getInstance
	public static BaseDBHelper getInstance() throws Exception{
		if (databaseHelper == null) { 
			BaseApplication.sharedApplication().initializeDatabase();
		}
		return databaseHelper;
	}

	public static void freeInstance() {
		if (databaseHelper != null) {
			databaseHelper.close();
		}
		databaseHelper = null;
	}

	@Override
	protected String getPassword() {
		return mPassword;
	}

	public static File getDatabasePathByName(Context context, String name) {
		File f = new File(context.getDatabasePath(name).getPath());
		if (!f.exists()) {
			// Only the missing parent directories are created, not the file, so that an open call
			// can later create the file at this path.
			f.getParentFile().mkdirs();
		}
		return f;
	}

	protected static void checkEncryptDatabase(Context context, String databaseName, String password) {
		// For databaseName "baby", the files are "baby-itofoo-encrypt.db" and "baby-itofoo.db" in
		// the app's database directory.
		String databaseNameEncrypt = databaseName + "-" + DATABASE_ENCRYPT_NAME;
		String databaseNameOld = databaseName + "-" + DATABASE_OLD_NAME;
		File fileEncrypt = getDatabasePathByName(context, databaseNameEncrypt);
		File fileOld = getDatabasePathByName(context, databaseNameOld);
		if (!fileEncrypt.exists() && fileOld.exists()) {
			// export the unencrypted database into a new encrypted file, then drop the old one
			Log.d("BaseDBHelper", "Attach Database with old & export to encrypt one");
			SQLiteDatabase db = null; 
			
			try {
				db = SQLiteDatabase.openDatabase(fileOld.getPath(), "", null, SQLiteDatabase.CREATE_IF_NECESSARY);
				db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS 'encrypt' KEY '%s';", fileEncrypt.getPath(), password));
				Log.d("BaseDBHelper", "Attach Database Success");
				db.rawExecSQL("SELECT sqlcipher_export('encrypt', 'main');");
				Log.d("BaseDBHelper", "SQLCipher Export Success");
				// The user_version is copied explicitly so that the encrypted file reports the
				// same schema version as the old one to the open helper.
				db.rawExecSQL(String.format("PRAGMA encrypt.user_version=%d;", db.getVersion()));
				Log.d("BaseDBHelper", "PRAGMA user_version Success");
				db.rawExecSQL("DETACH DATABASE encrypt;");
				fileOld.delete();
				Log.d("BaseDBHelper", "Rename Old Database File Success");
				
			} catch (Exception e) {
				Log.d("BaseDBHelper", "checkEncryptDatabase with exception:");
				e.printStackTrace();
				if (db != null) {
					db.close();
					// Setting the handle to null stops the finally block from closing it a second
					// time.
					db = null;
				}
				// Deleting the partial encrypted file leaves the old file as the only copy, so the
				// next call attempts the migration again.
				fileEncrypt.delete();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		} else {
			if (fileEncrypt.exists()) {
				// an encrypted file that cannot be opened with this password is deleted
				boolean pwdOk = true;
				SQLiteDatabase db = null; 
				try {
					db = SQLiteDatabase.openDatabase(fileEncrypt.getPath(), password, null, SQLiteDatabase.OPEN_READONLY);
				} catch ( SQLiteException e ){
					Log.d("BaseDBHelper", "checkEncryptDatabase with error password:");
					e.printStackTrace();
					// Only a SQLiteException with exactly this message marks the password as
					// wrong; any other failure leaves pwdOk true and the file is kept.
					pwdOk = !"file is not a database: , while compiling: select count(*) from sqlite_master;".equals(e.getMessage());
			    } catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (db != null) {
						db.close();
					}
				}
				Log.d("BaseDBHelper", "checkEncryptDatabase pwdOk = " + pwdOk);
				if (!pwdOk) {
					try {
						fileEncrypt.delete();
					} catch (Exception  e) {
						e.printStackTrace();
					}
				}
			}
		}	
	}
}
