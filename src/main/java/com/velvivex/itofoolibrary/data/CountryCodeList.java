/*
 * Holds the country code list fetched from the server in one shared instance. queryCountryCodeList
 * posts the request and returns a new command id. The response handler replaces the list on
 * success. Then, on success or failure, it notifies every registered observer with that id, the
 * list and the result code, so callers can match the id to their own request.
 */
package com.velvivex.itofoolibrary.data;

import android.database.Observable;
import android.util.Log;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryCodeList {
	private final static String LOG_TAG = "CountryCode";
	
	private ArrayList<CountryCode> mAllCountryCodes = new ArrayList<CountryCode>();
	private static CountryCodeList sInstance = new CountryCodeList();
	/**
	 * Counter shared by all requests; each query increments it before use, so ids start at 1.
	 */
	private static int mCmdId = 0;
	
	public static CountryCodeList getInstance() {
		return sInstance;
	}

	/**
	 * Returns the live list, which each successful reply clears and refills in place.
	 */
	public ArrayList<CountryCode> getAllCountryCodes() {
		return mAllCountryCodes;
	}

	private final QueryCountryCodeListObservable mQueryCountryCodeListObservable = new QueryCountryCodeListObservable();

	public static interface QueryCountryCodeListObserver {
		void onQueryCountryCodeListRes(final int cmdId, final ArrayList<CountryCode> allCountryCodes, int opResult);
	}

	public void registerCountryCodeListObserver(QueryCountryCodeListObserver observer) {
		mQueryCountryCodeListObservable.registerObserver(observer);
	}

	public void unregisterCountryCodeListObserver(QueryCountryCodeListObserver observer) {
		mQueryCountryCodeListObservable.unregisterObserver(observer);
	}

	protected void notifyQueryCountryCodeListRes(final int cmdId, final ArrayList<CountryCode> allCountryCodes, int opResult) {
		mQueryCountryCodeListObservable.onQueryCountryCodeListRes(cmdId, allCountryCodes, opResult);
	}

	private class QueryCountryCodeListObservable extends Observable<QueryCountryCodeListObserver> {
		public void onQueryCountryCodeListRes(final int cmdId, final ArrayList<CountryCode> allCountryCodes, int opResult) {
			synchronized (mObservers) {
				// Calls observers from the last registered to the first while holding the lock on
				// mObservers.
				for (int i = mObservers.size() - 1; i >= 0; --i) {
					QueryCountryCodeListObserver observer = mObservers.get(i);
					observer.onQueryCountryCodeListRes(cmdId, allCountryCodes, opResult);
				}
			}
		}
	}

	public int queryCountryCodeList() {
		JSONObject postData = new JSONObject();
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYCOUNTRYCODE.getCommand(), "toolbox/service", postData,
				new QueryCountryCodeListRes(++mCmdId));
		return mCmdId;
	}

	protected class QueryCountryCodeListRes implements Network.OnOpResult {
		/**
		 * Keeps the id that was current when the request was sent. This way the id passed to
		 * observers matches the one queryCountryCodeList returned, even if later queries have
		 * moved the shared counter on since.
		 */
		private final int mCmdId;

		public QueryCountryCodeListRes(final int cmdId) {
			mCmdId = cmdId;
		}

		@Override
		public void onOpResult(long unhandledResultId, String requestName, JSONObject result, int code) {
			Log.d(LOG_TAG, "query country code return: " + code);
			
			if (code == 0) {
				try {
					JSONArray countrycodes = result.getJSONArray("countrycodes");
					mAllCountryCodes.clear();
					for (int index = 0; index < countrycodes.length(); ++index) {
						CountryCode item = CountryCode.parse(countrycodes.getJSONObject(index));
						mAllCountryCodes.add(item);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			notifyQueryCountryCodeListRes(mCmdId, mAllCountryCodes, code);
		}
	}
}
