/*
 * Stores two ordered lists of integer codes as encoded text, one under order type main (0) and one
 * under order type other (1). initializeTable writes the default lists. Each upgradeV method
 * either overwrites both lists or appends codes to the other list. upgradeV5_1_1 translates every
 * stored code from the EVENT_ORDER numbering to a second numbering through a switch, dropping
 * codes that have no counterpart. saveTypeList replaces one list with a caller's list.
 */
package com.velvivex.guardiancare.data;

import com.j256.ormlite.support.ConnectionSource;
import com.velvivex.guardiancare.storage.CoreDataUserInterface;
import com.velvivex.itofoolibrary.network.Network;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class UserInterface {

	/**
	 * These values are the row ids that queryForId looks up.
	 */
	public static final int sOrderTypeMain = 0;
	public static final int sOrderTypeOther = 1;

	public static final UserInterface sInstance = new UserInterface();

	/**
	 * Codes as stored in the lists before upgradeV5_1_1 converts them.
	 */
	private static final int EVENT_ORDER_ACTIVITY = 0;
	private static final int EVENT_ORDER_DIAPER = 1;
	private static final int EVENT_ORDER_MILK = 2;
	private static final int EVENT_ORDER_DINNER = 3;
	private static final int EVENT_ORDER_DRUG = 4;
	private static final int EVENT_ORDER_SLEEP = 5;
	private static final int EVENT_ORDER_CLEAN = 6;
	private static final int EVENT_ORDER_WATER = 7;
	private static final int EVENT_ORDER_BIANBIAN = 8;
	private static final int EVENT_ORDER_MOTION = 9;
	private static final int EVENT_ORDER_PHOTO = 10;
	private static final int EVENT_ORDER_OTHER = 11;
	private static final int EVENT_ORDER_ARRIVAL = 12;
	private static final int EVENT_ORDER_LEAVE = 13;
	private static final int EVENT_ORDER_TEMP = 14;
	private static final int EVENT_ORDER_ACCIDENT = 15;
	private static final int EVENT_ORDER_NEWFOUND = 16;
	private static final int EVENT_ORDER_NEED = 17;
	private static final int EVENT_ORDER_REMARK = 18;
	private static final int EVENT_ORDER_ABSENCE = 19;
	private static final int EVENT_ORDER_FEEDING = 20;
	private static final int EVENT_ORDER_VIDEO = 21;

	private static final int EVENT_ORDER_MEDICINE_AUTH = 22;

	private static final int EVENT_ORDER_PICKUP_KIDS_AUTH = 23;
	private static final int EVENT_ORDER_GENERAL_AUTH = 24;

	private static final int EVENT_ORDER_HEALTH = 25;
	private static final int EVENT_ORDER_ASK_LEAVE = 26;
	private static final int EVENT_ORDER_CHANGE_CLOTHES = 27;

	/**
	 * Replaces the whole stored list for orderType with the encoded list.
	 */
	public void saveTypeList(int orderType, ArrayList<Integer> list) {
		CoreDataUserInterface.DaoImpl dao = CoreDataUserInterface.newDaoImpl();
		try {
			CoreDataUserInterface info = new CoreDataUserInterface();

			info._orderType = orderType;
			info._list = Network.encodeList(list);

			dao.createOrUpdate(info);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void initializeTable() {
		CoreDataUserInterface.DaoImpl dao = CoreDataUserInterface.newDaoImpl();
		try {
			CoreDataUserInterface info = new CoreDataUserInterface();

			info._orderType = sOrderTypeMain;
			// Builds the text by hand; main becomes "[0,1,2,3,4,5,6,7,8,9]".
			info._list = "[" + EVENT_ORDER_ACTIVITY + "," + EVENT_ORDER_DIAPER + "," + EVENT_ORDER_MILK + "," + EVENT_ORDER_DINNER + "," + EVENT_ORDER_DRUG + ","
					+ EVENT_ORDER_SLEEP + "," + EVENT_ORDER_CLEAN + "," + EVENT_ORDER_WATER + "," + EVENT_ORDER_BIANBIAN + "," + EVENT_ORDER_MOTION + "]";

			dao.createOrUpdate(info);

			info = new CoreDataUserInterface();

			info._orderType = sOrderTypeOther;
			// The other list becomes "[10,11,12,13,14,15,16,17]".
			info._list = "[" + EVENT_ORDER_PHOTO + "," + EVENT_ORDER_OTHER + "," + EVENT_ORDER_ARRIVAL + "," + EVENT_ORDER_LEAVE + "," + EVENT_ORDER_TEMP + "," + EVENT_ORDER_ACCIDENT + ","
					+ EVENT_ORDER_NEWFOUND + "," + EVENT_ORDER_NEED + "]";

			dao.createOrUpdate(info);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites both lists whatever they held: main becomes "[1, 2, 3, 5, 6, 7, 8, 11]", which
	 * drops 0, 4 and 9 and adds 11, and other becomes "[10, 14]".
	 */
	public static void upgradeV2_2_0() {
		CoreDataUserInterface.DaoImpl dao = CoreDataUserInterface.newDaoImpl();
		try {
			CoreDataUserInterface info = new CoreDataUserInterface();

			info._orderType = sOrderTypeMain;
			info._list = "[" + EVENT_ORDER_DIAPER + ", " + EVENT_ORDER_MILK + ", " + EVENT_ORDER_DINNER + ", "
					+ EVENT_ORDER_SLEEP + ", " + EVENT_ORDER_CLEAN
					+ ", " + EVENT_ORDER_WATER + ", " + EVENT_ORDER_BIANBIAN + ", " + EVENT_ORDER_OTHER + "]";

			dao.createOrUpdate(info);

			info = new CoreDataUserInterface();

			info._orderType = sOrderTypeOther;
			info._list = "[" +  EVENT_ORDER_PHOTO + ", " + EVENT_ORDER_TEMP + "]";

			dao.createOrUpdate(info);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends 20 and 18 to the other list without checking for duplicates, so each call adds them
	 * again.
	 */
	public static void upgradeV2_2_2() {
		CoreDataUserInterface.DaoImpl dao = CoreDataUserInterface.newDaoImpl();
		try {
			CoreDataUserInterface info = dao.queryForId(sOrderTypeOther);
			if (info != null) {
				ArrayList<Integer> array = Network.parseList(info._list);
				if (array == null)
					array = new ArrayList<Integer>();
				
				array.add(EVENT_ORDER_FEEDING);
				array.add(EVENT_ORDER_REMARK);
				
				info._list = Network.encodeList(array);
			}

			dao.createOrUpdate(info);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Code 21 goes in at index 1 and the two auth codes go at the end; for example, other [10, 14,
	 * 20, 18] becomes [10, 21, 14, 20, 18, 22, 23].
	 */
	public static void upgradeV4_0_0() {
		CoreDataUserInterface.DaoImpl dao = CoreDataUserInterface.newDaoImpl();
		try {
			final CoreDataUserInterface info = dao.queryForId(sOrderTypeOther);
			if (info != null) {
				ArrayList<Integer> array = Network.parseList(info._list);
				if (array == null)
					array = new ArrayList<Integer>();
				
				// Inserts at index 1, right after the first entry, or at the start
				// if the stored list is empty.
				array.add(Math.min(1, array.size()), EVENT_ORDER_VIDEO);
				array.add(EVENT_ORDER_MEDICINE_AUTH);
				array.add(EVENT_ORDER_PICKUP_KIDS_AUTH);
				
				info._list = Network.encodeList(array);
			}

			dao.createOrUpdate(info);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends 24 and 25 to the other list, with no duplicate check.
	 */
	public static void upgradeV4_1_0() {
		CoreDataUserInterface.DaoImpl dao = CoreDataUserInterface.newDaoImpl();
		try {
			final CoreDataUserInterface info = dao.queryForId(sOrderTypeOther);
			if (info != null) {
				ArrayList<Integer> array = Network.parseList(info._list);
				if (array == null)
					array = new ArrayList<Integer>();
				
				array.add(EVENT_ORDER_GENERAL_AUTH);
				array.add(EVENT_ORDER_HEALTH);
				
				info._list = Network.encodeList(array);
			}

			dao.createOrUpdate(info);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends 26 to the other list, with no duplicate check.
	 */
	public static void upgradeV4_2_0() {
		CoreDataUserInterface.DaoImpl dao = CoreDataUserInterface.newDaoImpl();
		try {
			CoreDataUserInterface info = dao.queryForId(sOrderTypeOther);
			if (info != null) {
				ArrayList<Integer> array = Network.parseList(info._list);
				if (array == null)
					array = new ArrayList<Integer>();
				
				array.add(EVENT_ORDER_ASK_LEAVE);
				
				info._list = Network.encodeList(array);
			}

			dao.createOrUpdate(info);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs only when both rows exist, and rewrites them together inside one callBatchTasks call.
	 * Unlike the other methods, it uses the given connectionSource.
	 */
	public static void upgradeV5_1_1(ConnectionSource connectionSource) {
		try {
			final CoreDataUserInterface.DaoImpl coreDao = CoreDataUserInterface.newDaoImpl(connectionSource);
			final CoreDataUserInterface dataMain = coreDao.queryForId(sOrderTypeMain);
			final CoreDataUserInterface dataOther = coreDao.queryForId(sOrderTypeOther);

			if (dataMain != null && dataOther != null) {
				coreDao.callBatchTasks(new Callable<Void>() {
					@Override
					public Void call() throws SQLException {
						ArrayList<Integer> array = convertUIArrayToEEArray(Network.parseList(dataMain._list));
						// A list that fails to parse gives null here, and that row is left
						// unchanged.
						if (array != null) {
							dataMain._list = Network.encodeList(array);
							coreDao.createOrUpdate(dataMain);
						}

						array = convertUIArrayToEEArray(Network.parseList(dataOther._list));
						if (array != null) {
							dataOther._list = Network.encodeList(array);
							coreDao.createOrUpdate(dataOther);
						}

						return null;
					}
				});
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for a null input. Otherwise it keeps the order and drops codes that map to -1;
	 * for example, [10, 14, 99] becomes [7, 8].
	 */
	private static ArrayList<Integer> convertUIArrayToEEArray(ArrayList<Integer> uiArray) {
		if (uiArray == null)
			return null;

		ArrayList<Integer> eeArray = new ArrayList<Integer>();

		final int size = uiArray.size();
		for (int i = 0; i < size; ++i) {
			int eeType = convertUserInterfaceTypeToEventEntryType(uiArray.get(i));
			if (eeType != -1) {
				eeArray.add(eeType);
			}
		}

		return eeArray;
	}

	// Maps a user interface order type to its event entry type, or -1 if it has none.
	private static int convertUserInterfaceTypeToEventEntryType(int type) {
		int eeType;
		switch (type) {
		case EVENT_ORDER_DIAPER:
			eeType = 0;
			break;
		case EVENT_ORDER_MILK:
			eeType = 1;
			break;
		case EVENT_ORDER_DINNER:
			eeType = 2;
			break;
		case EVENT_ORDER_SLEEP:
			eeType = 3;
			break;
		case EVENT_ORDER_CLEAN:
			eeType = 4;
			break;
		case EVENT_ORDER_WATER:
			eeType = 5;
			break;
		case EVENT_ORDER_BIANBIAN:
			eeType = 6;
			break;
		case EVENT_ORDER_TEMP:
			eeType = 8;
			break;
		case EVENT_ORDER_MEDICINE_AUTH:
			eeType = 13;
			break;
		case EVENT_ORDER_PICKUP_KIDS_AUTH:
			eeType = 14;
			break;
		case EVENT_ORDER_GENERAL_AUTH:
			eeType = 15;
			break;
		case EVENT_ORDER_HEALTH:
			eeType = 16;
			break;
		case EVENT_ORDER_ASK_LEAVE:
			eeType = 17;
			break;
		case EVENT_ORDER_PHOTO:
			eeType = 7;
			break;
		case EVENT_ORDER_VIDEO:
			eeType = 12;
			break;
		case EVENT_ORDER_FEEDING:
			eeType = 10;
			break;
		case EVENT_ORDER_OTHER:
			eeType = 9;
			break;
		case EVENT_ORDER_REMARK:
			eeType = 11;
			break;
		// Codes 0, 4, 9, 12, 13, 15, 16, 17 and 27 have no case, so they are dropped; the 18
		// mapped codes go to the distinct values 0 through 17.
		default:
			eeType = -1;
			break;
		}

		return eeType;
	}
}
