/*
 * Keeps one shared, process-wide list of growth measurements for babies and sends new measurements
 * to the server. addGrowthData builds a JSON request and posts it. On a successful reply, the
 * callback stores the server-assigned id, appends the record to the list, copies the measurements
 * onto the matching baby record and notifies every registered observer. Failures reach observers
 * through onError instead.
 */
package com.velvivex.guardiancare.data;

import com.velvivex.guardiancare.network.Network;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.guardiancare.storage.CoreDataGrowth;
import com.velvivex.itofoo.protocol.ItofooProtocol.RequestCommand;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GrowthHistory {

	private static final GrowthHistory sInstance = new GrowthHistory();

	/**
	 * Grows only from successful add replies. Observers are handed this same list object rather
	 * than a copy.
	 */
	private ArrayList<CoreDataGrowth> mGrowthDatas = new ArrayList<CoreDataGrowth>();

	private ArrayList<GrowthDataChangeObserver> mObservers = new ArrayList<GrowthDataChangeObserver>();

	private boolean mLoadedFromDB = false;

	public static GrowthHistory getInstance() {
		return sInstance;
	}

	public interface GrowthDataChangeObserver {
		void onGrowthDataChanged(ArrayList<CoreDataGrowth> datas);

		void onError(RequestCommand command, int errorCode);
	}

	public void addObserver(GrowthDataChangeObserver obs) {
		mObservers.add(obs);
	}

	public void removeObserver(GrowthDataChangeObserver obs) {
		mObservers.remove(obs);
	}

	private void notifyGuardiansChanged() {
		Iterator<GrowthDataChangeObserver> iter = mObservers.iterator();
		while (iter.hasNext()) {
			GrowthDataChangeObserver observer = iter.next();

			observer.onGrowthDataChanged(mGrowthDatas);
		}
	}

	private void notifyError(RequestCommand command, int errorCode) {
		Iterator<GrowthDataChangeObserver> iter = mObservers.iterator();
		while (iter.hasNext()) {
			GrowthDataChangeObserver observer = iter.next();

			observer.onError(command, errorCode);
		}
	}

	public void addGrowthData(CoreDataGrowth data) {
		JSONObject obj = new JSONObject();

		try {
			obj.put("babyid", data.getBabyId());
			// Zero or negative values are left out, so a record with only a weight sends just
			// babyid, weight and growthdate.
			if (data.getHeight() > 0) {
				obj.put("tall", data.getHeight());
			}
			if (data.getHead() > 0) {
				obj.put("headperimeter", data.getHead());
			}
			if (data.getWeight() > 0) {
				obj.put("weight", data.getWeight());
			}

			JSONObject growthDare = new JSONObject();
			// Date.getTime() gives milliseconds, and integer division turns them into whole
			// seconds, so 90500 ms is sent as 90.
			growthDare.put("utc", data.getMeasureTime().getTime() / 1000);

			obj.put("growthdate", growthDare);
		} catch (JSONException e1) {
			e1.printStackTrace();
			// If building the JSON fails, nothing is posted and no observer hears about it.
			return;
		}

		Network.getInstance().postDataTask(RequestCommand.ADDGROWTHDATA.getCommand(), "kidsrun/service", obj, new AddGrowthDataRes(data));
	}

	private class AddGrowthDataRes implements Network.OnOpResult {
		private CoreDataGrowth mData;

		public AddGrowthDataRes(
				CoreDataGrowth data) {
			mData = data;
		}

		@Override
		public void onOpResult(String protocol, JSONObject jsonObj, int error) {
			// A nonzero error, or a reply with no integer growthid, falls through to notifyError,
			// which gets the command parsed from the protocol string.
			if (error == 0) {
				int growthId = -1;
				try {
					growthId = jsonObj.getInt("growthid");

					mData.setGrowthId(growthId);
					
					mGrowthDatas.add(mData);

					BabyData.BabyInformation babyInfo = BabyData.sInstance
							.getBabyById(mData.getBabyId());
					
					// Only positive values replace the baby's stored ones, which matches the
					// fields that were sent. The measured time is always replaced.
					if (mData.getHeight() > 0) {
						babyInfo._height = mData.getHeight();
					}
					if (mData.getWeight() > 0) {
						babyInfo._weight = mData.getWeight();
					}
					if (mData.getHead() > 0) {
						babyInfo._head = mData.getHead();
					}						
						
					babyInfo._measuredTime = new GregorianCalendar();						
					babyInfo._measuredTime.setTime(mData.getMeasureTime());

					notifyGuardiansChanged();
					return;
				} catch (JSONException e) {
					
				}
			}
			
			notifyError(RequestCommand.valueOf(protocol), error);
		}

	}
}
