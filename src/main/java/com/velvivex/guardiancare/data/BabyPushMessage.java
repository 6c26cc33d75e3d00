/*
 * Counts pending push messages per baby id in one shared instance and tells registered delegates
 * which baby's count changed. The count methods synchronize on the instance. Add, delete and
 * per-baby clear each notify afterwards, while that lock is still held. clearAll and onLogout
 * empty every count without notifying. Delegates have their own lock and are copied before each
 * notification, so a callback may add or remove delegates.
 */
package com.velvivex.guardiancare.data;

import android.util.SparseArray;

import java.util.ArrayList;

public class BabyPushMessage {

	public static final BabyPushMessage sIntance = new BabyPushMessage();

	/**
	 * Maps baby id to its count; a baby with no entry reads as zero.
	 */
	private SparseArray<Integer> mAllPushMessages = new SparseArray<Integer>();

	private Object mLockDelegate = new Object();
	private ArrayList<ToddlerCarePushDelegate> mDelegates = new ArrayList<ToddlerCarePushDelegate>();
	
	public interface ToddlerCarePushDelegate{
		void onPushMessageChanged(int buddyid);
	}

	public synchronized boolean hasPushMessage() {
		return mAllPushMessages.size() > 0;
	}

	public synchronized boolean isBabyHasPushMessage(int babyid) {
		return getBabyPushMessageCount(babyid) > 0;
	}

	public synchronized int getBabyPushMessageCount(int babyid) {
		Integer val = mAllPushMessages.get(babyid);
		if (val != null) {
			return val.intValue();
		}

		return 0;
	}

	public synchronized void addBabyPushMessage(int babyid, int nAdd) {
		Integer val = mAllPushMessages.get(babyid);
		if (val == null) {
			mAllPushMessages.put(babyid, nAdd);
		} else {
			mAllPushMessages.put(babyid, val.intValue() + nAdd);
		}

		sIntance.notifyDelegate(babyid);
	}

	public synchronized void delBabyPushMessage(int babyid, int nDel) {
		Integer val = mAllPushMessages.get(babyid);
		if (val != null) {
			Integer remain = Integer.valueOf(val.intValue() - nDel);
			// Example: a count of 3 minus 5 gives -2, so the entry is dropped and the count reads
			// 0 rather than going negative.
			if (remain.intValue() <= 0) {
				mAllPushMessages.remove(babyid);
			} else {
				mAllPushMessages.put(babyid, remain);
			}
		}

		// Delegates are told even when the baby had no entry and nothing changed.
		sIntance.notifyDelegate(babyid);
	}

	public synchronized void clearBabyPushMessage(int babyid) {
		mAllPushMessages.remove(babyid);

		sIntance.notifyDelegate(babyid);
	}

	public synchronized void clearAll() {
		mAllPushMessages.clear();
	}

	public void addDelegate(ToddlerCarePushDelegate delegate) {
		synchronized (mLockDelegate) {
			if (!mDelegates.contains(delegate)) {
				mDelegates.add(delegate);
			}
		}
	}

	public void delDelegate(ToddlerCarePushDelegate delegate) {
		synchronized (mLockDelegate) {
			if (mDelegates.contains(delegate)) {
				mDelegates.remove(delegate);
			}
		}
	}

	private ArrayList<ToddlerCarePushDelegate> getCopy() {
		synchronized (mLockDelegate) {
			return new ArrayList<ToddlerCarePushDelegate>(mDelegates);
		}
	}

	private void notifyDelegate(int buddyid) {
		ArrayList<ToddlerCarePushDelegate> copy = getCopy();
		for (ToddlerCarePushDelegate d : copy) {
			d.onPushMessageChanged(buddyid);
		}
	}
	
	public void onLogout()
	{
		clearAll();
	}
	
	/**
	 * Runnable tied to one baby id, fixed at construction; subclasses supply run().
	 */
	public abstract static class ToddlerCarePushRunnable implements Runnable {
		final int mBabyId;

		public ToddlerCarePushRunnable(int buddyId) {
			mBabyId = buddyId;
		}

		public int getBabyId() {
			return mBabyId;
		}
	}
}
