/*
 * Keeps the account's children in memory twice, in a SparseArray keyed by baby id and in a list
 * sorted by name, and mirrors them into the table of CoreDataBabyInformation rows. update() posts
 * a query; on success UpdateOpResult hands the reply to swapData, which replaces the in-memory
 * set, deletes rows, push messages and events of children the server no longer returns, writes the
 * new rows and re-sorts, and then the delegates are told the result. checkLoadDb loads the stored
 * rows once, and onLogout resets that flag so the next session loads again. Single-child refresh,
 * a community cache filled by queryCommunityInfo and grouping of application entries by app id
 * work on the same in-memory records.
 */
package com.velvivex.guardiancare.regular;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.velvivex.guardiancare.data.Community;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.SplashlogoHelper;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.network.Network.OnOpResult;
import com.velvivex.itofoolibrary.storage.CoreDataBabyInformation;
import com.velvivex.itofoolibrary.storage.CoreDataBabyInformation.InformationDao;
import com.velvivex.itofoolibrary.storage.CoreDataBabyInformation.InformationDaoImpl;

import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared through getInstance; the casts there and in QueryBabyResult rely on the inherited
 * sInstance having been created as a BabyData.
 */
public class BabyData extends BabyList {
	
	public static final int MAX_PRIMARY_GUARDIAN_BABY_COUNT = 16;
	
	public interface ToddlerCareContextDelegate {
		/**
		 * errorCode is 0 on success as UpdateOpResult reports it; beep is passed through unchanged
		 * from update(beep).
		 */
		void onEndWithError(int errorCode, boolean beep);
	}

    public interface BabyListChangeObserver {
        void onBabyListChanged();
    }

	/**
	 * Created lazily on the first call; every later call returns the same object.
	 */
	public static BabyData getInstance() {
		if (sInstance == null)
			sInstance = new BabyData();
		return (BabyData) sInstance;
	}

    @Override
	public int getChildrenCount() {
		return mSortedBabies.size();
	}

    @Override
	public ArrayList<Integer> getAllCommunityIds() {
		// Distinct nonzero community ids in sorted-baby order; for babies in communities 3, 0, 3,
		// 5 the result is [3, 5].
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for(BabyInformation baby : mSortedBabies) {
			if(baby._communityId != 0 && !ids.contains(baby._communityId))
				ids.add(baby._communityId);
		}
		return ids;
	}

    /**
     * This list reports no single community: the name, country and application accessors return
     * null and getCommunityId returns 0.
     */
    @Override
    public String getCommunityName(){
        return null;
    }

    @Override
    public String getCommunityCountry() {
        return null;
    }

    @Override
    public int getCommunityId(){
        return 0;
    }

    @Override
    public JSONArray getValidApplications(){
        return null;
    }

	/**
	 * Returns a copy, so callers can reorder or trim it without disturbing the internal sorted
	 * list.
	 */
	public ArrayList<BabyInformation> getAllBabies() {
		return new ArrayList<BabyInformation>(mSortedBabies);
	}

    @Override
	public int[] getAllBabyIds() {
		// Ids come out in the same name-sorted order as getBabyByIndex.
		int[] ids = new int[mSortedBabies.size()];
		for(int i = 0; i < mSortedBabies.size(); ++i) {
			ids[i] = mSortedBabies.get(i)._babyid;
		}
		return ids;
	}

	/**
	 * Never returns null; elements that are null or whose babyid is missing or 0 are skipped, and
	 * a JSONException on one element is logged while the rest are still parsed.
	 */
	public static ArrayList<BabyInformation> parseBabies(JSONArray babies) {
		ArrayList<BabyInformation> result = new ArrayList<BabyInformation>();
		if (babies == null || babies.length() == 0)
			return result;
		for (int i = 0; i < babies.length(); ++i) {
			try {
				JSONObject element = babies.getJSONObject(i);
				if(element == null)
					continue;
				int babyId = Network.parseIntValue(element, "babyid", 0);
				if (babyId == 0)
					continue;
				BabyInformation baby = new BabyInformation(babyId);
				baby.updateBabyInfo(element);
				result.add(baby);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Only removeBaby fires these observers; swapData and the server refresh report through the
	 * delegates instead.
	 */
	private ArrayList<BabyListChangeObserver> mObservers = new ArrayList<BabyListChangeObserver>();

	public void addObserver(BabyListChangeObserver observer) {
		mObservers.add(observer);
	}

	public void removeObserver(BabyListChangeObserver observer) {
		mObservers.remove(observer);
	}

	/**
	 * Iterates the live list, so an observer must not add or remove observers from inside
	 * onBabyListChanged.
	 */
	private void notifyBabyListChanged() {
		for (BabyListChangeObserver observer : mObservers) {
			observer.onBabyListChanged();
		}
	}

    /**
     * 移除指定的宝宝形象
     */
	public void removeBaby(int babyId) {
		// Order: the stored row goes first, then the child leaves both in-memory structures, then
		// its push messages are cleared, and only then are observers told.
		BabyInformation baby = getBabyById(babyId);
		ArrayList<BabyInformation> delete = new ArrayList<BabyInformation>();
		delete.add(baby);
		removeFromDb(delete);
		mAllBabies.remove(babyId);
        mSortedBabies.remove(baby);
		BabyPushMessage.sIntance.clearBabyAllPushMessage(babyId);
		notifyBabyListChanged();
	}

	/**
	 * Set from the "pickupproxy" flag of the last server reply in swapData, false until then and
	 * after onLogout.
	 */
	public boolean isPickupProxy() {
		return mIsPickupProxy;
	}

    public int getBabyCount() {
        return mSortedBabies.size();
    }

    /**
     * Index is into the name-sorted order; an index outside 0 to getBabyCount() - 1 throws.
     */
    public BabyInformation getBabyByIndex(int index) {
        return mSortedBabies.get(index);
    }

    @Override
	public BabyInformation getBabyById(int id) {
		// Returns null when no child with that id is loaded.
		return mAllBabies.get(id);
	}

	public ArrayList<BabyInformation> getBabies() {
		return new ArrayList<BabyInformation>(mSortedBabies);
	}

    /**
     * 通过判断主责接送人的user_name来判断一个宝宝形象是主责形象还是协助形象
     */
	public int getPrimaryGuardianBabyCount() {
		// A child counts when its primary guardian equals the current network user name ignoring
		// case; children with a null primary guardian never count.
		int count = 0;
		String userName = Network.getInstance().getUserName();
        for(BabyInformation baby : mSortedBabies) {
            if(baby._primaryGuardian != null
                    && baby._primaryGuardian.equalsIgnoreCase(userName)) {
                ++count;
            }
        }
		return count;
	}

    /**
     * 流程：
     * 1.解析从服务器返回的关于本账号下所有宝宝形象信息
     * 2.删除本账号下不存在的宝宝，及该宝宝在该账号下的数据库信息
     * 3.将解析到的信息存储到该账号下的数据库信息中
     * 4.排序宝宝形象
     * 5.删除宝宝形象，同时删掉跟该宝宝相关的事件内容信息
     */
	public void swapData(JSONObject data) {
		JSONObject object = data;
		// Defaults to false when the reply has no "pickupproxy" value.
		mIsPickupProxy = Network.parseBooleanExValue(object, "pickupproxy", false);
		ArrayList<BabyInformation> array = parseBabies(Network.parseJSONArrayValue(object, "babies"));

        /**
         * 解析后的宝宝和手机中加载的宝宝有重复，则不作删除处理
         */
        for(BabyInformation baby : array) {
            // After this loop mAllBabies holds only local children absent from the reply; local
            // {1, 2, 3} against server {2, 3, 4} leaves {1}.
            if(mAllBabies.get(baby._babyid) != null) {
                mAllBabies.remove(baby._babyid);
            }
        }
        /**
         * 手机本地有而解析结果中没有的宝宝，则在手机中删除，包括该宝宝的每日提醒情况
         */
        ArrayList<BabyInformation> delete = new ArrayList<BabyInformation>();
		// Every child still left in mAllBabies is scheduled for deletion and loses its push
		// messages.
		for(int i = mAllBabies.size() - 1; i >= 0; --i) {
            BabyInformation baby = mAllBabies.valueAt(i);
            Log.d("BabyData", "swapData remove baby: " + baby._babyid + ", name = " + baby._name);
			delete.add(baby);
            // 清除每日提醒的本地数据
            BabyPushMessage.sIntance.clearBabyAllPushMessage(baby._babyid);
		}

        //同时，删除本地数据库中的该宝宝数据信息
		removeFromDb(delete);
		// Both structures are rebuilt from the server list alone, then addToDb uses createOrUpdate
		// so existing rows are overwritten rather than duplicated.
		mAllBabies.clear();
        mSortedBabies.clear();
		for(BabyInformation baby : array) {
			mAllBabies.put(baby._babyid, baby);
            mSortedBabies.add(baby);
		}
		addToDb(array);
		// Sorting must follow the rebuild because the server order is kept as-is in mSortedBabies
		// until here.
		sortBabies();

		// Events are cleared only when at least one child was removed, and only for those
		// children.
		if(!delete.isEmpty()) {
			BabyEvent.clearEventsByBabies(delete);
			BabyEvent.removeFromDbByBabies(delete);
		}
	}

	/**
	 * Names are compared first with a PRIMARY-strength Collator, then case-insensitively, then by
	 * ascending babyid, so equal names still order stably; "Émile" and "emile" tie at PRIMARY but
	 * differ in compareToIgnoreCase because é is not e.
	 */
	private static final Comparator<BabyInformation> _comparatorBabies = new Comparator<BabyInformation>() {
		@Override
		public int compare(BabyInformation o1, BabyInformation o2) {
			Collator instance = Collator.getInstance();
			instance.setStrength(Collator.PRIMARY);
			int order = instance.compare(o1._name, o2._name);
			if (order != 0)
				return order;
			order = o1._name.compareToIgnoreCase(o2._name);
			if (order != 0)
				return order;
			return o1._babyid - o2._babyid;
		}
	};

	private void sortBabies() {
        // Sorts in place; babies with equal names end up ordered by id.
        Collections.sort(mSortedBabies, _comparatorBabies);
	}

	public void update(boolean beep) {
		// An empty JSON body asks for every child of the account; UpdateOpResult applies the reply
		// and notifies delegates with beep.
		Network.getInstance().postDataTask(
				ItofooProtocol.RequestCommand.QUERYBABY.getCommand(),
				"kidsrun/service", new JSONObject(),
				new UpdateOpResult(beep));
	}

	public void addDelegate(ToddlerCareContextDelegate delegate) {
		// Duplicates are ignored, so a delegate is called at most once per notification.
		if (mDelegates.contains(delegate))
			return;
		mDelegates.add(delegate);
	}

	public void delDelegate(ToddlerCareContextDelegate delegate) {
		if (!mDelegates.contains(delegate))
			return;
		mDelegates.remove(delegate);
	}

    /**
     * 操作宝宝形象相关的结果，包括更新，删除
     */
	private void notifyDelegate(int error, boolean beep) {
		// Iterates a clone so a delegate may add or remove delegates inside onEndWithError without
		// breaking the loop.
		for (ToddlerCareContextDelegate delegate : (ArrayList<ToddlerCareContextDelegate>) mDelegates
				.clone()) {
			delegate.onEndWithError(error, beep);
		}
	}

	public void onLogout() {
		// Clears memory, delegates and the community cache and re-arms checkLoadDb; stored rows,
		// observers and profile delegates are left untouched.
		mDelegates.clear();
		mAllBabies.clear();
        mSortedBabies.clear();
		mDbLoaded = false;
		mIsPickupProxy = false;
        _cachedCommunity.clear();
	}

	private class UpdateOpResult implements OnOpResult {
		
		/**
		 * Carried from update(beep) into every delegate call made for this request.
		 */
		private final boolean mBeep;
		
		public UpdateOpResult(boolean beep) {
			super();
			mBeep = beep;
		}

		@Override
		public void onOpResult(long id, String guid, JSONObject data, int error) {
			if (error == 0) {
				// Ids are captured before swapData so they can be compared with the replaced list
				// afterwards.
				ArrayList<BabyInformation> oldBabies = BabyData.this.getBabies();
				int oldcount = oldBabies.size();
				Set<Integer> oldBabyIds = new HashSet<Integer>();
				for(BabyInformation info : oldBabies) {
					oldBabyIds.add(info._babyid);
				}
                // 用从服务器返回的宝宝信息数据，刷新本地手机的宝宝数据信息
				BabyData.this.swapData(data);
				ArrayList<BabyInformation> newBabies = BabyData.this.getBabies();
				int newcount = newBabies.size();
                // 刷新前后，宝宝形象是否有变化。
				boolean babyidchanged = true;
				if (oldcount == newcount) {
					for (BabyInformation info : newBabies) {
						oldBabyIds.remove(info._babyid);
					}
					babyidchanged = !oldBabyIds.isEmpty();
				}

                // 存在社区时，查询社区的信息
				if(BabyData.this.getAllCommunityIds().size() > 0) {
					// Community details are fetched whenever any child belongs to a nonzero
					// community.
					SplashlogoHelper.getInstance().queryCommunityInfo();
				}

                // 宝宝形象有变化时，清除沟通话题列表
				if (babyidchanged) {
					Interlocution.getInstance().clearTopicAllList();
				}

                // 表示本次交互有没有报错信息
                // 1.更新/刷新宝宝形象信息成功
				BabyData.this.notifyDelegate(0, mBeep);
                return;
            }

            // 2.出现错误
            BabyData.this.notifyDelegate(error, mBeep);
            /**
             * -5时在手机删除本地数据库中的宝宝数据
             */
            if(error == -5) {
                // On error -5 the whole table and both in-memory structures are emptied, and
                // delegates are called a second time with 0, after the earlier call with -5.
                BabyData.this.removeStorage();
                BabyData.this.mAllBabies.clear();
                BabyData.this.mSortedBabies.clear();
                BabyData.this.notifyDelegate(0, mBeep);
            }
        }
	}
	
    // ------------------------------------------- 这是操作CoreDataBabyInformation数据的相关代码    
	public void checkLoadDb() {
		if(mDbLoaded)
			return;
		// The flag is set before loading, so a failed load is not retried until onLogout clears
		// it.
		mDbLoaded = true;
		loadDb();
	}

	private void loadDb() {
		InformationDaoImpl dao = CoreDataBabyInformation.newDaoImpl();
		if(dao == null)
			return;
		try {
			// The result is discarded; the query only guards the load, and a SQLException leaves
			// the in-memory lists as they were.
			dao.queryForAll();
		} catch (SQLException e) {
            e.printStackTrace();
            return;
		}
		mAllBabies.clear();
        mSortedBabies.clear();
		// Every stored row is rebuilt into a BabyInformation and placed in both structures before
		// one sort.
		Iterator<CoreDataBabyInformation> it =  dao.iterator();
		while(it.hasNext()) {
			CoreDataBabyInformation obj = it.next();
			BabyInformation info = createInformationByCoreDataBabyInformation(obj);
			mAllBabies.put(obj._babyid, info);
            mSortedBabies.add(info);
		}
		sortBabies();
	}

    /**
     * 将CoreDataBabyInformation转换为BabyInformation
     */
	public static BabyInformation createInformationByCoreDataBabyInformation(CoreDataBabyInformation cd) {
		// Requires cd._born to be non-null; optional dates stay null and the stored strings for
		// link, permission, forbidden and applications are parsed back to JSON only when present.
		BabyInformation information = new BabyInformation(cd._babyid);
		
		information._name = cd._name;
		information._born = new GregorianCalendar();
		information._born.setTime(cd._born);
		if(cd._expectedborn != null) {
			information._expectedborn = new GregorianCalendar();
			information._expectedborn.setTime(cd._expectedborn);
		}
		information._sex = cd._sex;
		information._photo = cd._photo;
        information._height = cd._height;
        information._weight = cd._weight;
        information._head = cd._head;
        if(cd._measuredTime != null) {
            information._measuredTime = new GregorianCalendar();
            information._measuredTime.setTime(cd._measuredTime);
        }else{
            information._measuredTime = null;
        }
		if(cd._heightMeasuredTime != null) {
            information._heightMeasuredDate = new GregorianCalendar();
            information._heightMeasuredDate.setTime(cd._heightMeasuredTime);
        }else{
            information._heightMeasuredDate = null;
        }
		if(cd._weightMeasuredTime != null) {
            information._weightMeasuredDate = new GregorianCalendar();
            information._weightMeasuredDate.setTime(cd._weightMeasuredTime);
        }else {
            information._weightMeasuredDate = null;
        }
		if(cd._headMeasuredTime != null) {
            information._headMeasuredDate = new GregorianCalendar();
            information._headMeasuredDate.setTime(cd._headMeasuredTime);
        }else{
            information._headMeasuredDate = null;
        }
		
		information._primaryGuardian = cd._primaryGuardian;
		information._primaryRelation = cd._primaryRelation;
		information._relation = cd._relation;
		information._communityId = cd._communityId;
		information._communityName = cd._communityName;
		information._departmentId = cd._departmentId;
		information._departmentName = cd._departmentName;
        information._address = cd._address;
		
		if(cd._link != null) {
			information._link = Network.parseJSONObject(cd._link);
		}
        if(cd._permission != null) {
			information._permission = Network.parseJSONObject(cd._permission);
        }
        if(cd._forbidden != null) {
			information._forbidden = Network.parseJSONObject(cd._forbidden);
        }
        if(cd._applications != null) {
			information._applications = Network.parseJSONArray(cd._applications);
        }
		return information;
	}

    /**
     * 将BabyInformation转换为CoreDataBabyInformation
     * 1.将Calendar对象转换为Date对象
     * 2.将JSONObject/JSONArray对象转换为String对象
     */
	public static CoreDataBabyInformation createCoreDataBabyInformationByInformation(BabyInformation information) {
		// Mirrors createInformationByCoreDataBabyInformation: calendars become Dates, JSON becomes
		// strings, information._born must be non-null, and absent JSON fields leave the row's
		// fields at their defaults.
		CoreDataBabyInformation cd = new CoreDataBabyInformation();

		cd._babyid = information._babyid;
		cd._name = information._name;
		cd._born = information._born.getTime();
		if(information._expectedborn != null) {
			cd._expectedborn = information._expectedborn.getTime();
		}
		cd._sex = information._sex;
		cd._photo = information._photo;
        cd._height = information._height;
        cd._weight = information._weight;
        cd._head = information._head;
        if(information._measuredTime != null) {
            cd._measuredTime = information._measuredTime.getTime();
        }else{
            cd._measuredTime = null;
        }
		if(information._heightMeasuredDate != null) {
            cd._heightMeasuredTime = information._heightMeasuredDate.getTime();
        }else{
            cd._heightMeasuredTime = null;
        }
		if(information._weightMeasuredDate != null) {
            cd._weightMeasuredTime = information._weightMeasuredDate.getTime();
        }else{
            cd._weightMeasuredTime = null;
        }
		if(information._headMeasuredDate != null) {
            cd._headMeasuredTime = information._headMeasuredDate.getTime();
        }else{
            cd._headMeasuredTime = null;
        }

		cd._primaryGuardian = information._primaryGuardian;
		cd._primaryRelation = information._primaryRelation;
		cd._relation = information._relation;
		cd._communityId = information._communityId;
		cd._communityName = information._communityName;
		cd._departmentId = information._departmentId;
		cd._departmentName = information._departmentName;
        cd._address = information._address;

		if(information._link != null) {
			cd._link = Network.encodeJSONObject(information._link);
		}
        if(information._permission != null) {
			cd._permission = Network.encodeJSONObject(information._permission);
        }
		
        if(information._forbidden != null) {
			cd._forbidden = Network.encodeJSONObject(information._forbidden);
        }

        if(information._applications != null) {
			cd._applications = Network.encodeJSONArray(information._applications);
        }
        return cd;
	}

    /**
     * 将列表中的宝宝从CoreDataBabyInformation中删除
     */
	private void removeFromDb(ArrayList<BabyInformation> remove) {
		// An empty list is a no-op; deletions run inside one callBatchTasks call so they go as a
		// single batch.
		if(remove.isEmpty())
			return;
		InformationDaoImpl impl = CoreDataBabyInformation.newDaoImpl();
		try {
			impl.callBatchTasks(new BatchDelete(impl, remove));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

    /**
     * 将列表中的宝宝加到CoreDataBabyInformation
     */
	private void addToDb(ArrayList<BabyInformation> insert) {
		// An empty list is a no-op; each child is written as insert or replace by id within one
		// batch.
		if(insert.isEmpty())
			return;
		InformationDaoImpl impl = CoreDataBabyInformation.newDaoImpl();
		try {
			impl.callBatchTasks(new BatchCreateOrUpdate(impl, insert));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

    /**
     * 将某个宝宝的形象信息加到CoreDataBabyInformation
     */
    @Override
    public void updateDb(BabyInformation information){
        // Writes one child immediately, replacing any existing row with the same id.
        InformationDaoImpl impl = CoreDataBabyInformation.newDaoImpl();
        try {
            impl.createOrUpdate(createCoreDataBabyInformationByInformation(information));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Holds the DAO and the children a batch operation works through; subclasses supply call().
	 */
	private abstract static class BatchCallable implements Callable<Void> {
		final InformationDao mCoreDao;
		final List<BabyInformation> mArray;

		public BatchCallable(InformationDao dao, List<BabyInformation> array) {
			mCoreDao = dao;
			mArray = array;
		}
	}
	
	private static class BatchDelete extends BatchCallable {
		public BatchDelete(InformationDao dao,
				List<BabyInformation> array) {
			super(dao, array);
		}

		@Override
		public Void call() throws Exception {
			for (BabyInformation information : mArray) {
				try {
					// A SQLException on one row is logged and the loop continues, so one failing
					// row does not stop the remaining ones.
					mCoreDao.deleteById(information._babyid);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

	}

	private static class BatchCreateOrUpdate extends BatchCallable {
		public BatchCreateOrUpdate(InformationDao dao,
				List<BabyInformation> array) {
			super(dao, array);
		}

		@Override
		public Void call() throws Exception {
			for (BabyInformation information : mArray) {
				try {
					CoreDataBabyInformation cf = createCoreDataBabyInformationByInformation(information);
					// Each child is converted afresh, so the row reflects its current in-memory
					// fields.
					mCoreDao.createOrUpdate(cf);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}
	
	private void removeStorage() {
		InformationDaoImpl dao = CoreDataBabyInformation.newDaoImpl();
	    // A DeleteBuilder with no where clause removes every row of the table.
	    DeleteBuilder<CoreDataBabyInformation, Integer> builder = dao.deleteBuilder();
	    try {
			builder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

    public static void query(int babyId) {
		// Uses the same command as update() but with a body naming one child; QueryBabyResult
		// handles the reply.
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYBABY.getCommand(),
				"kidsrun/service", getQueryBabyRequest(babyId), new QueryBabyResult(babyId));
    }

	public static JSONObject getQueryBabyRequest(int babyid) {
		// Builds {"babyids": [babyid]}.
		JSONObject request = new JSONObject();
		try {
			JSONArray babyids = new JSONArray();
			babyids.put(babyid);
			request.put("babyids", babyids);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request;
	}

	public interface BabyProfileDelegate {
		void onQueryBaby(int babyId, int error);
	}
	
	public void addBabyProfileDelegate(BabyProfileDelegate delegate) {
		// Unlike addDelegate, duplicates are not filtered, so a delegate added twice is called
		// twice.
		mProfileDelegates.add(delegate);
	}

	public void removeBabyProfileDelegate(BabyProfileDelegate delegate) {
		mProfileDelegates.remove(delegate);
	}
	
	public void notifyProfile(int babyId, int error) {
		// Iterates a clone so a delegate may unregister itself inside onQueryBaby.
		for (BabyProfileDelegate delegate : (ArrayList<BabyProfileDelegate>) mProfileDelegates.clone())	{
			delegate.onQueryBaby(babyId, error);
		}
	}

	public static class QueryBabyResult implements OnOpResult {
		final private int mBabyId;

		public QueryBabyResult(int babyId) {
			super();
			mBabyId = babyId;
		}

		@Override
		public void onOpResult(long id, String guid, JSONObject data, int error) {
			// On a nonzero error nothing is updated and no profile delegate is notified.
			if (error == 0) {
				ArrayList<BabyInformation> array = parseBabies(Network.parseJSONArrayValue(data, "babies"));
				// The local record is updated in place only when the reply holds exactly one child
				// with the requested id that is already loaded; the table is not written here.
				if(array != null && array.size() == 1) {
					BabyInformation baby = array.get(0);
					if(baby._babyid == mBabyId) {
						BabyInformation localBaby = BabyData.sInstance.getBabyById(mBabyId);
						if(localBaby != null) {
							localBaby.update(baby);
						}
					}
				}
				// Delegates receive error 0 even when the reply matched nothing.
				BabyData.getInstance().notifyProfile(mBabyId, error);
			}
		}
	}

	private boolean mIsPickupProxy = false;
	/**
	 * mAllBabies and mSortedBabies hold the same objects; every path that adds or removes a child
	 * changes both.
	 */
	private SparseArray<BabyInformation> mAllBabies = new SparseArray<BabyInformation>();
	private ArrayList<BabyInformation> mSortedBabies = new ArrayList<BabyInformation>();
	private ArrayList<ToddlerCareContextDelegate> mDelegates = new ArrayList<ToddlerCareContextDelegate>();
	private boolean mDbLoaded = false;
	private ArrayList<BabyProfileDelegate> mProfileDelegates = new ArrayList<BabyProfileDelegate>();
    /**
     * Keyed by the community id that was requested, filled only by queryCommunityInfo.
     */
    private SparseArray<Community> _cachedCommunity = new SparseArray<Community>();

    public HashMap<String, Pair<JSONObject, ArrayList<Integer>>> generateBabiesApplications() {
        // Maps each app id to the first entry seen in sorted-baby order and the distinct
        // communities offering it.
        HashMap<String, Pair<JSONObject, ArrayList<Integer>>> result = new HashMap<String, Pair<JSONObject, ArrayList<Integer>>>();

        for(BabyInformation baby : mSortedBabies) {
            // Children outside any community contribute no applications.
            if(baby._communityId == 0)
                continue;

                // 加载对应communityId下的应用列表
                if(baby._applications != null && baby._applications.length() > 0) {
                    for(int i = 0; i < baby._applications.length(); ++i) {
                        JSONObject jsonObject = baby._applications.optJSONObject(i);
                        if(jsonObject != null) {
                            String appId = jsonObject.optString("appid");
                            String uri = jsonObject.optString("uri");
                            String logo = jsonObject.optString("logo");
                            // Entries missing appid, uri or logo are skipped; with community 7 and
                            // community 9 both offering app "x", the result holds "x" mapped to
                            // the first entry and [7, 9].
                            if(!TextUtils.isEmpty(appId)
                                    && !TextUtils.isEmpty(uri)
                                    && !TextUtils.isEmpty(logo)) {
                                Pair<JSONObject, ArrayList<Integer>> appMap = result.get(appId);
                                if(appMap == null) {
                                    appMap = Pair.create(jsonObject, new ArrayList<Integer>());
                                    result.put(appId, appMap);
                                }
                                if(!appMap.second.contains(baby._communityId)) {
                                    appMap.second.add(baby._communityId);
                                }
                            }
                        }
                    }
                }
        }
        return result;
    }

    public Community getCommunityInfoById(int communityId) {
        // Returns null until queryCommunityInfo has cached this id.
        return _cachedCommunity.get(communityId, null);
    }

    public static void queryCommunityInfo(final int communityId, final OnOpResult callback) {
        // Builds {"communityids": [communityId], "stat": 0}.
        JSONObject request = new JSONObject();
        try {
            JSONArray communityIds = new JSONArray();
            communityIds.put(communityId);
            request.put("communityids", communityIds);
            request.put("stat", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYDAYCAREINFORMATION.getCommand(),
                "kidsrun/service", request, new OnOpResult() {
            @Override
            public void onOpResult(long id, String guid, JSONObject data, int error) {
                if(error == 0) {
                    try {
                        JSONArray communities = data.getJSONArray("communities");
                        // Only a reply with exactly one community is parsed and cached; a missing
                        // "communities" key throws JSONException, which is logged.
                        if(communities != null && communities.length() == 1) {
                            JSONObject communityObj = communities.optJSONObject(0);
                            Community community = new Community();
                            community.parse(communityObj);
                            BabyData.getInstance()._cachedCommunity.put(communityId, community);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The callback always runs, after any caching, with the raw reply and error, so it
                // can read the cache on success.
                callback.onOpResult(id, guid, data, error);
            }
        });
    }
}
