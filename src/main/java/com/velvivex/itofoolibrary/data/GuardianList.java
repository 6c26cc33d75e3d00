/*
 * Keeps one shared table of guardians keyed by user name. Names compare without regard to case.
 * Adding a name that is already present overwrites its relationship in place, and logout empties
 * the table.
 */
package com.velvivex.itofoolibrary.data;

import java.util.Map;
import java.util.TreeMap;

public class GuardianList {
	protected final static GuardianList sInstance	= new GuardianList();
	
	public static GuardianList getInstance() {
		return sInstance;
	}

	/**
	 * Because of the case-insensitive order, "Ann" and "ann" reach the same entry.
	 */
	private final Map<String, Guardian> mAllGuardian = new TreeMap<String, Guardian>(String.CASE_INSENSITIVE_ORDER);

	public void addGuardian(String userName, String relation) {
		Guardian guardian = mAllGuardian.get(userName);
		if (guardian == null) {
			guardian = new Guardian();
			mAllGuardian.put(userName, guardian);
		}
		guardian.userName = userName;
		guardian.relationship = relation;
	}

	public void delGuardian(String userName) {
		mAllGuardian.remove(userName);
	}
	
	public void clear() {
		mAllGuardian.clear();
	}

	public Guardian getGuardianByUserName(String userName) {
		return mAllGuardian.get(userName);
	}
	
	public void onLogout() {
		mAllGuardian.clear();
	}

}
