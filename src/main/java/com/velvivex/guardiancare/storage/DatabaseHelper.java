/*
 * Opens a per-user SQLCipher database through the BaseDBHelper base class and builds or migrates
 * its ORMLite tables. initializeDatabase needs a logged-in Network session and derives both the
 * database file name and its password from the lower-cased user name. It then stores the new
 * helper as the shared instance that getInstance casts back and freeInstance releases. On a fresh
 * file onCreate builds every table at the current schema, while onUpgrade starts at the stored
 * version and runs each later upgradeVx step in ascending order. Those steps either add the tables
 * new at that version or hand the ConnectionSource to the entity class's own migration method.
 */
package com.velvivex.guardiancare.storage;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.network.security.AESEncrypt;
import com.velvivex.itofoolibrary.storage.BaseDBHelper;
import com.velvivex.itofoolibrary.storage.CoreDataBabyEvent;
import com.velvivex.itofoolibrary.storage.CoreDataBabyInformation;
import com.velvivex.itofoolibrary.storage.CoreDataBabySetting;
import com.velvivex.itofoolibrary.storage.CoreDataEvaluation;
import com.velvivex.itofoolibrary.storage.CoreDataGroupMsgDraft;
import com.velvivex.itofoolibrary.storage.CoreDataGroupUnRead;
import com.velvivex.itofoolibrary.storage.CoreDataGrowthHistory;
import com.velvivex.itofoolibrary.storage.CoreDataHealthExamHistory;
import com.velvivex.itofoolibrary.storage.CoreDataInterlocution;
import com.velvivex.itofoolibrary.storage.CoreDataNotificationSetting;
import com.velvivex.itofoolibrary.storage.CoreDataOption;
import com.velvivex.itofoolibrary.storage.CoreDataReplyInterlocution;
import com.velvivex.itofoolibrary.storage.CoreDataReplyUnRead;
import com.velvivex.itofoolibrary.storage.CoreDataSetting;
import com.velvivex.itofoolibrary.storage.CoreDataToothGrowth;
import com.velvivex.itofoolibrary.storage.CoreDataTopicDraft;
import com.velvivex.itofoolibrary.storage.CoreDataTopicList;
import com.velvivex.itofoolibrary.storage.CoreDataTopicListCount;
import com.velvivex.itofoolibrary.storage.CoreDataVaccine;
import com.velvivex.itofoolibrary.storage.CoreDataVaccineBaby;
import com.velvivex.itofoolibrary.storage.CoreDataVaccineBabyCurrent;
import com.velvivex.itofoolibrary.storage.CoreDataVaccineContent;
import com.velvivex.itofoolibrary.storage.CoreDataVaccineRecord;
import com.velvivex.itofoolibrary.storage.CoreEventTimetag;
import com.velvivex.itofoolibrary.storage.CoreUserInfo;

import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Login must succeed before initializeDatabase is called, and initializeDatabase must run before
 * getInstance. A schema change needs four things: a new VERSION constant, DATABASE_VERSION
 * pointing at it, a new case in onUpgrade, and the new table in onCreate.
 */
public class DatabaseHelper extends BaseDBHelper {
	// Database Version
	public static final int VERSION_BASE = 1;
	public static final int VERSION_V2_1_0 = 2;
	public static final int VERSION_V2_2_0 = 3;
	public static final int VERSION_V2_2_1 = 4;
	public static final int VERSION_V2_2_2 = 5;
	public static final int VERSION_V2_3_0 = 6;
	public static final int VERSION_V2_3_4 = 7;
	public static final int VERSION_V3_1_0 = 8;
	public static final int VERSION_V3_2_0 = 9;
	public static final int VERSION_V3_2_1 = 10;
	public static final int VERSION_V4_0_0 = 11;
	public static final int VERSION_V4_1_0 = 12;
	public static final int VERSION_V4_1_1 = 13;
	public static final int VERSION_V4_2_0 = 14;
	public static final int VERSION_V4_2_1 = 15;
	public static final int VERSION_V4_2_2 = 16;
	public static final int VERSION_V5_0_0 = 17;
	public static final int VERSION_V5_1_0 = 18;
	public static final int VERSION_V5_1_1 = 19;
	public static final int VERSION_V5_3_0 = 20;
	public static final int VERSION_V5_4_0 = 21;
	public static final int VERSION_V5_4_1 = 22;
	public static final int VERSION_V5_5_0 = 23;
	public static final int VERSION_V5_5_1 = 24;

	public static final int VERSION_V7_2_0 = 25;
	public static final int VERSION_V8_2_0 = 26;
	public static final int VERSION_V8_8_0 = 27;
	public static final int VERSION_V8_10_0 = 28;
	public static final int VERSION_V9_0_0 = 29;
	public static final int VERSION_V9_1_0 = 30;
	public static final int VERSION_V9_2_0 = 31;
	public static final int VERSION_V9_3_0 = 32;
	public static final int VERSION_V9_5_0 = 33;
	public static final int VERSION_V10_4_0 = 35;
	public static final int VERSION_V11_2_0 = 36;
	public static final int VERSION_V11_5_0 = 37;
	public static final int VERSION_V11_8_0 = 38;
	public static final int VERSION_V12_1_0 = 39;
	public static final int VERSION_V12_3_0 = 40;
	public static final int VERSION_V12_6_0 = 41;
	public static final int VERSION_V12_12_0 = 42;
	public static final int VERSION_V12_13_0 = 43;
	public static final int VERSION_V12_15_0 = 44;
	public static final int VERSION_V12_17_0 = 45;

	/**
	 * Passed to the base helper as the target version. An existing file stored at 40 is upgraded
	 * from 40 to this value, 45, and a new file gets onCreate instead.
	 */
	private static final int DATABASE_VERSION = VERSION_V12_17_0;
	
	/**
	 * Private, so initializeDatabase is the only place that builds a helper. That keeps the login
	 * check and the name and password derivation on every path.
	 */
	private DatabaseHelper(Context context, String databaseName, String password) {
        super(context, databaseName, password, DATABASE_VERSION);
    }

	/**
	 * Throws a plain Exception when there is no logged-in session, so callers must handle it
	 * before any database access.
	 */
	public static void initializeDatabase(Context context) throws Exception{
        if (!Network.getInstance().isLoginOK()){
            throw new Exception("Cannot instance DatabaseHelper in offline mode");
        }

		// The name is lower-cased, so "Parent01" and "parent01" resolve to the same file and the
		// same password.
		String userName = Network.getInstance().getUserName().toLowerCase();
		// The database password is computed from the lower-cased user name alone, so the same user
		// always gets the same password for the file named on the next lines.
		String password = AESEncrypt.getSecretKeyEncryptBase64String(userName);

        // Runs with the same user name and password before the helper exists, so it acts before
        // the base class opens the database file.
        checkEncryptDatabase(context, userName, password);

		// Each user gets a separate file, for example user "parent01" maps to "parent01" followed
		// by the fixed suffix.
		String databaseName = userName + "-itofoo-encrypt.db";

		Log.i(DatabaseHelper.class.getSimpleName(), "Create database with name:" + databaseName);

		// Stores the helper in the static databaseHelper field that getInstance reads. Calling
		// this method again replaces that reference with a helper for whoever is logged in at that
		// moment.
		databaseHelper = new DatabaseHelper(context, databaseName, password);
	}

	/**
	 * Returns the base class's shared instance cast to this type. The cast holds when that
	 * instance was set by initializeDatabase.
	 */
	public static DatabaseHelper getInstance() throws Exception {
		return (DatabaseHelper)BaseDBHelper.getInstance();
	}

	/**
	 * Delegates to the base class, so the next getInstance depends on what BaseDBHelper does after
	 * release, typically requiring initializeDatabase again.
	 */
	public static void freeInstance() {
		BaseDBHelper.freeInstance();
	}

	/**
	 * Called for a brand-new database. It must create every table at its current layout directly,
	 * because onUpgrade only runs for files created at an older version.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		Log.i(DatabaseHelper.class.getSimpleName(), getClass().toString() + " onCreate");

		// All thirty creations share one try block. If one throws SQLException, the tables listed
		// after it are skipped, the trace is printed, and execution still reaches initializeTable
		// below.
		try {
			TableUtils.createTableIfNotExists(connectionSource, CoreDataBabyInformation.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataBabyEvent.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataOption.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataGuardian.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataDiaryEvent.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataNotificationSetting.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataUserInterface.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataGrowthHistory.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataReplyInterlocution.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataInterlocution.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataTopicList.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataTopicListCount.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreUserInfo.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataSetting.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataBabySetting.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataSharedSetting.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccine.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccineBaby.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccineBabyCurrent.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccineContent.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccineRecord.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataEvaluation.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataToothGrowth.class); //!!! Don't delte it, if you do some change, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataHealthExamHistory.class); //!!! Don't delte it, if you want upgrade, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreEventTimetag.class); //!!! Don't delte it, if you want upgrade, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataReplyUnRead.class); //!!! Don't delte it, if you want upgrade, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataGroupUnRead.class); //!!! Don't delte it, if you want upgrade, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataPickupMinder.class);//!!! Don't delte it, if you want upgrade, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataTopicDraft.class);//!!! Don't delte it, if you want upgrade, use onUpgrade
			TableUtils.createTableIfNotExists(connectionSource, CoreDataGroupMsgDraft.class);//!!! Don't delte it, if you want upgrade, use onUpgrade

		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Runs after the CoreDataUserInterface table creation above, and outside the try, so it
		// runs even if a table creation failed.
		CoreDataUserInterface.initializeTable();
	}

	/**
	 * Starts at the case matching the stored oldVersion and executes every later step down to
	 * upgradeV12_17_0. newVersion is only logged and compared, so the chain always ends at the
	 * last step.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		Log.i(DatabaseHelper.class.getSimpleName(), getClass().toString() + " onUpgrade, oldVersion=" + oldVersion + ", newVersion=" + newVersion);
		
		// Nothing to migrate when the stored and target versions match.
		if (oldVersion == newVersion) return;
	
		// Each case falls through so every later upgrade step runs as well
		switch (oldVersion) {
			case VERSION_BASE:
				upgradeV2_1_0(connectionSource);
			case VERSION_V2_1_0:
				upgradeV2_2_0(connectionSource);
			case VERSION_V2_2_0:
				upgradeV2_2_1(connectionSource);
			case VERSION_V2_2_1:
				upgradeV2_2_2(connectionSource);
			case VERSION_V2_2_2:
				upgradeV2_3_0(connectionSource);
			case VERSION_V2_3_0:
				upgradeV2_3_4(connectionSource);
			case VERSION_V2_3_4:
				upgradeV3_1_0(connectionSource);
			case VERSION_V3_1_0:
				upgradeV3_2_0(connectionSource);
			case VERSION_V3_2_0:
				upgradeV3_2_1(connectionSource);
			case VERSION_V3_2_1:
				upgradeV4_0_0(connectionSource);
			case VERSION_V4_0_0:
				upgradeV4_1_0(connectionSource);
			case VERSION_V4_1_0:
				upgradeV4_1_1(connectionSource);
			case VERSION_V4_1_1:
				upgradeV4_2_0(connectionSource);
			case VERSION_V4_2_0:
				upgradeV4_2_1(connectionSource);
			case VERSION_V4_2_1:
				upgradeV4_2_2(connectionSource);
			case VERSION_V4_2_2:
				upgradeV5_0_0(connectionSource);
			case VERSION_V5_0_0:
				upgradeV5_1_0(connectionSource);
			case VERSION_V5_1_0:
				upgradeV5_1_1(connectionSource);
			case VERSION_V5_1_1:
				upgradeV5_3_0(connectionSource);
			case VERSION_V5_3_0:
				upgradeV5_4_0(connectionSource);
			case VERSION_V5_4_0:
				upgradeV5_4_1(connectionSource);
			case VERSION_V5_4_1:
				upgradeV5_5_0(connectionSource);
			case VERSION_V5_5_0:
				upgradeV5_5_1(connectionSource);
			case VERSION_V5_5_1:
				upgradeV7_2_0(connectionSource);
			case VERSION_V7_2_0:
				upgradeV8_2_0(connectionSource);
			case VERSION_V8_2_0:
				upgradeV8_8_0(connectionSource);
			case VERSION_V8_8_0:
				upgradeV8_10_0(connectionSource);
			case VERSION_V8_10_0:
				upgradeV9_0_0(connectionSource);
			case VERSION_V9_0_0:
				upgradeV9_1_0(connectionSource);
			case VERSION_V9_1_0:
				upgradeV9_2_0(connectionSource);
			case VERSION_V9_2_0:
				upgradeV9_3_0(connectionSource);
			case VERSION_V9_3_0:
				upgradeV9_5_0(connectionSource);
			case VERSION_V9_5_0:
				upgradeV10_4_0(connectionSource);
			case VERSION_V10_4_0:
				upgradeV11_2_0(connectionSource);
			case VERSION_V11_2_0:
				upgradeV11_5_0(connectionSource);
			case VERSION_V11_5_0:
				upgradeV11_8_0(connectionSource);
			case VERSION_V11_8_0:
				upgradeV12_1_0(connectionSource);
			case VERSION_V12_1_0:
				upgradeV12_3_0(connectionSource);
			case VERSION_V12_3_0:
				upgradeV12_6_0(connectionSource);
			case VERSION_V12_6_0:
				upgradeV12_12_0(connectionSource);
			case VERSION_V12_12_0:
				upgradeV12_13_0(connectionSource);
			case VERSION_V12_13_0:
				upgradeV12_15_0(connectionSource);
			case VERSION_V12_15_0:
				// Only the newest step ends in break. A new version needs a case for
				// VERSION_V12_17_0 that calls its step, with the break moved below it.
				upgradeV12_17_0(connectionSource);
				break;
		}
	}

    /**
     * Unlike most steps this uses createTable, which raises SQLException if the table already
     * exists. The exception is caught and printed, and the chain continues.
     */
    private void upgradeV2_1_0(ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, CoreDataNotificationSetting.class); //!!! Add CoreDataNotificationSetting table
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The table is created first so the CoreDataUserInterface migration call below runs against an
     * existing table when creation succeeds.
     */
    private void upgradeV2_2_0(ConnectionSource connectionSource) {
		 try {
		 	TableUtils.createTableIfNotExists(connectionSource, CoreDataUserInterface.class); //!!! Add CoreDataUserInterface table
		 } catch (SQLException e) {
		 	e.printStackTrace();
		 }

		 CoreDataUserInterface.upgradeV2_2_0();
	}

	private void upgradeV2_2_1(ConnectionSource connectionSource) {
		 try {
		 	TableUtils.createTableIfNotExists(connectionSource, CoreDataGrowthHistory.class); //!!! Add CoreDataGrowthHistory table
		 } catch (SQLException e) {
		 	e.printStackTrace();
		 }
	}

	/**
	 * The helpers that take no ConnectionSource, like this one, are called without the argument
	 * the step receives.
	 */
	private void upgradeV2_2_2(ConnectionSource connectionSource) {
		 CoreDataUserInterface.upgradeV2_2_2();
	}

	/**
	 * The entity class performs its own migration on the given connection source.
	 */
	private void upgradeV2_3_0(ConnectionSource connectionSource) {
		 CoreDataBabyEvent.upgradeV2_3_0(connectionSource);
	}

	/**
	 * Four discussion tables arrive together. A SQLException on one skips the ones after it in
	 * this block, and onUpgrade still moves on to the next step.
	 */
	private void upgradeV2_3_4(ConnectionSource connectionSource) {
		 try {
		 	TableUtils.createTableIfNotExists(connectionSource, CoreDataReplyInterlocution.class); //!!! Add CoreDataReplyInterlocution table
		 	TableUtils.createTableIfNotExists(connectionSource, CoreDataInterlocution.class); //!!! Add CoreDataInterlocution table
		 	TableUtils.createTableIfNotExists(connectionSource, CoreDataTopicList.class); //!!! Add CoreDataTopicList table
		 	TableUtils.createTableIfNotExists(connectionSource, CoreDataTopicListCount.class); //!!! Add CoreDataTopicListCount table
		 } catch (SQLException e) {
		 	e.printStackTrace();
		 } 
	}

	/**
	 * The column change on the existing baby-information table runs before the new user-info table
	 * is created, and it sits outside the try block.
	 */
	private void upgradeV3_1_0(ConnectionSource connectionSource) {
		 CoreDataBabyInformation.alterColumnRelation();

		 try {
			TableUtils.createTableIfNotExists(connectionSource, CoreUserInfo.class); //!!! Add CoreUserInfo table
		 } catch (SQLException e) {
		 	e.printStackTrace();
		 }
	}

	private void upgradeV3_2_0(ConnectionSource connectionSource) {
		 try {
		 	TableUtils.createTableIfNotExists(connectionSource, CoreDataSetting.class); //!!! Add CoreDataSetting table
		 	TableUtils.createTableIfNotExists(connectionSource, CoreDataBabySetting.class); //!!! Add CoreDataBabySetting table
		 } catch (SQLException e) {
		 	e.printStackTrace();
		 }
	}

	/**
	 * The baby-event migration runs before the shared-setting table is added. A failure in the
	 * table creation does not undo that migration.
	 */
	private void upgradeV3_2_1(ConnectionSource connectionSource) {
		 CoreDataBabyEvent.upgradeV3_2_1(connectionSource);
		 
		 try {
		 	TableUtils.createTableIfNotExists(connectionSource, CoreDataSharedSetting.class); //!!! Add CoreDataSharedSetting table
		 } catch (SQLException e) {
		 	e.printStackTrace();
		 }
	}

	private void upgradeV4_0_0(ConnectionSource connectionSource) {
		 CoreDataUserInterface.upgradeV4_0_0();
	}

	private void upgradeV4_1_0(ConnectionSource connectionSource) {
		 CoreDataUserInterface.upgradeV4_1_0();
	}

	private void upgradeV4_1_1(ConnectionSource connectionSource) {
		 CoreDataGrowthHistory.upgradeV4_1_1(connectionSource);
	}

	/**
	 * The interface update runs first, then the five vaccine tables are created in order inside
	 * one try block.
	 */
	private void upgradeV4_2_0(ConnectionSource connectionSource) {
		 CoreDataUserInterface.upgradeV4_2_0();

		 try {
		 	TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccine.class); //!!! Add CoreDataVaccine table
		 	TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccineBaby.class); //!!! Add CoreDataVaccineBaby table
		 	TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccineBabyCurrent.class); //!!! Add CoreDataVaccineBabyCurrent table
		 	TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccineContent.class); //!!! Add CoreDataVaccineContent table
		 	TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccineRecord.class); //!!! Add CoreDataVaccineRecord table
		 } catch (SQLException e) {
		 	e.printStackTrace();
		 }
	}

	private void upgradeV4_2_1(ConnectionSource connectionSource) {
		 CoreDataBabyInformation.upgradeV4_2_1();
		 CoreDataInterlocution.upgradeV4_2_1();
	}

	/**
	 * CoreUserInfo.upgradeV4_2_2 is inside the try block, so it is skipped when creating the
	 * evaluation table throws SQLException.
	 */
	private void upgradeV4_2_2(ConnectionSource connectionSource) {
		 try {
		 	TableUtils.createTableIfNotExists(connectionSource, CoreDataEvaluation.class); //!!! Add CoreDataEvaluation table
		 	
		 	CoreUserInfo.upgradeV4_2_2(connectionSource);
		 } catch (SQLException e) {
		 	e.printStackTrace();
		 }
	}

	/**
	 * The baby-information migration runs outside the try block, ahead of adding the tooth-growth
	 * table.
	 */
	private void upgradeV5_0_0(ConnectionSource connectionSource) {
		 CoreDataBabyInformation.upgradeV5_0_0(connectionSource);

		 try {
		 	TableUtils.createTableIfNotExists(connectionSource, CoreDataToothGrowth.class); //!!! Add CoreDataToothGrowth table
		 } catch (SQLException e) {
		 	e.printStackTrace();
		 }
	}

	/**
	 * No schema work happens at this version. Its case in onUpgrade still passes control on to
	 * upgradeV5_1_1.
	 */
	private void upgradeV5_1_0(ConnectionSource connectionSource) {

	}

	private void upgradeV5_1_1(ConnectionSource connectionSource) {
		 CoreDataUserInterface.upgradeV5_1_1(connectionSource);
	}

	private void upgradeV5_3_0(ConnectionSource connectionSource) {
		 CoreUserInfo.upgradeV5_3_0(connectionSource);
	}

	private void upgradeV5_4_0(ConnectionSource connectionSource) {
		 CoreDataBabyEvent.upgradeV5_4_0(connectionSource);
	}

	private void upgradeV5_4_1(ConnectionSource connectionSource) {
		 CoreDataBabyEvent.upgradeV5_4_1(connectionSource);
	}

	private void upgradeV5_5_0(ConnectionSource connectionSource) {
		 CoreDataBabyInformation.upgradeV5_5_0(connectionSource);
	}

	/**
	 * Three entity classes migrate in sequence on the same connection source.
	 */
	private void upgradeV5_5_1(ConnectionSource connectionSource) {
		 CoreDataBabyEvent.upgradeV5_5_1(connectionSource);
		 CoreDataEvaluation.upgradeV5_5_1(connectionSource);
		 CoreDataInterlocution.upgradeV5_5_1(connectionSource);
	}

	/**
	 * The chain jumps from the 5.5.1 step straight to this one. Version 24 moves on to 25 with no
	 * steps in between.
	 */
	private void upgradeV7_2_0(ConnectionSource connectionSource) {
		 CoreDataBabyEvent.upgradeV7_2_0(connectionSource);
	}

	private void upgradeV8_2_0(ConnectionSource connectionSource) {
		 CoreDataBabyEvent.upgradeV8_2_0(connectionSource);
	}

	private void upgradeV8_8_0(ConnectionSource connectionSource) {
		 CoreDataReplyInterlocution.upgradeV8_8_0(connectionSource);
		 CoreDataInterlocution.upgradeV8_8_0(connectionSource);
	}

	private void upgradeV8_10_0(ConnectionSource connectionSource) {
		CoreDataBabyInformation.upgradeV8_10_0(connectionSource);
	}

	/**
	 * Adds only the health-exam table that onCreate also builds for new files.
	 */
	private void upgradeV9_0_0(ConnectionSource connectionSource) {
		 try {
		 	TableUtils.createTableIfNotExists(connectionSource, CoreDataHealthExamHistory.class); //!!! Add CoreDataHealthExamHistory table
		 } catch (SQLException e) {
		 	e.printStackTrace();
		 }
	}
	
	private void upgradeV9_1_0(ConnectionSource connectionSource) {
		 CoreDataBabyInformation.upgradeV9_1_0(connectionSource);
	}

	private void upgradeV9_2_0(ConnectionSource connectionSource) {
		 CoreDataOption.upgradeV9_2_0(connectionSource);
	}

	private void upgradeV9_3_0(ConnectionSource connectionSource) {
		 CoreDataBabyEvent.upgradeV9_3_0(connectionSource);
		 CoreDataBabyInformation.upgradeV9_3_0(connectionSource);
	}

	private void upgradeV9_5_0(ConnectionSource connectionSource) {
		 CoreDataGrowthHistory.upgradeV9_5_0(connectionSource);
	}

	/**
	 * Table creation and both migrations share one try block, so a SQLException at any point skips
	 * the calls after it in this step.
	 */
	private void upgradeV10_4_0(ConnectionSource connectionSource) {
		try{
			TableUtils.createTableIfNotExists(connectionSource, CoreEventTimetag.class);//!!! Add CoreEventTimetag table
			CoreUserInfo.upgradeV10_4_0(connectionSource);
			CoreDataInterlocution.upgradeV10_4_0(connectionSource);
		}
		catch (SQLException sqlExecption){
			sqlExecption.printStackTrace();
		}
	}

	private void upgradeV11_2_0(ConnectionSource connectionSource) {
		CoreDataBabyEvent.upgradeV11_2_0(connectionSource);
	}

	/**
	 * Both unread-tracking tables are added in one block, and a failure on the first skips the
	 * second.
	 */
	private void upgradeV11_5_0(ConnectionSource connectionSource) {
		try{
			TableUtils.createTableIfNotExists(connectionSource, CoreDataReplyUnRead.class);//!!! Add CoreDataReplyUnRead table
			TableUtils.createTableIfNotExists(connectionSource, CoreDataGroupUnRead.class);//!!! Add CoreDataGroupUnRead table
		}
		catch (SQLException sqlExecption){
			sqlExecption.printStackTrace();
		}
	}

	private void upgradeV11_8_0(ConnectionSource connectionSource) {
		 CoreDataBabyInformation.upgradeV11_8_0(connectionSource);
	}

	private void upgradeV12_1_0(ConnectionSource connectionSource) {
		CoreDataInterlocution.upgradeV12_1_0(connectionSource);
	}

	/**
	 * Adds the table that onCreate also lists, so upgraded and fresh files reach the same table
	 * set.
	 */
	private void upgradeV12_3_0(ConnectionSource connectionSource) {
		try{
			TableUtils.createTableIfNotExists(connectionSource, CoreDataPickupMinder.class);//!!! Add CoreDataPickupMinder table
		}
		catch (SQLException sqlExecption){
			sqlExecption.printStackTrace();
		}
	}

	/**
	 * The two draft tables are created in order, and a SQLException on the first skips the second.
	 */
	private void upgradeV12_6_0(ConnectionSource connectionSource) {
		try{
			TableUtils.createTableIfNotExists(connectionSource, CoreDataTopicDraft.class);//!!! Add CoreDataTopicDraft table
			TableUtils.createTableIfNotExists(connectionSource, CoreDataGroupMsgDraft.class);//!!! Add CoreDataGroupMsgDraft table
		}
		catch (SQLException sqlExecption){
			sqlExecption.printStackTrace();
		}
	}

	/**
	 * Both classes migrate in this order on the same connection source.
	 */
	private void upgradeV12_12_0(ConnectionSource connectionSource) {
		CoreDataInterlocution.upgradeV12_12_0(connectionSource);
		CoreDataReplyInterlocution.upgradeV12_12_0(connectionSource);
	}

	private void upgradeV12_13_0(ConnectionSource connectionSource){
		CoreDataBabyInformation.upgradeV12_13_0(connectionSource);
	}

	private void upgradeV12_15_0(ConnectionSource connectionSource){
		CoreDataReplyInterlocution.upgradeV12_15_0(connectionSource);
	}

	/**
	 * The last step in the chain, reached from every stored version that onUpgrade has a case for.
	 */
	private void upgradeV12_17_0(ConnectionSource connectionSource){
		CoreDataInterlocution.upgradeV12_17_0(connectionSource);
	}
}
