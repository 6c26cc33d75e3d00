/*
 * Keeps an in-memory list of selectable options for each baby event type, backed by an ORMLite
 * table, and tells observers registered for that type when its list changes. The first
 * getEventTypeOptions call fills the cache from the database. After that, the three inner network
 * result handlers keep the cache and the table in step with server replies to query, add and
 * delete requests. Each handler rewrites mOptions, notifies the affected type's observers and then
 * persists the change. onLogout empties the cache and the observers and forces the next read to
 * reload from the database.
 */
package com.velvivex.itofoolibrary.data;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.BaseDBHelper;
import com.velvivex.itofoolibrary.storage.CoreDataOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Options {

	/**
	 * A type with no entry here makes getEventTypeOptions return null, not an empty list. The
	 * handlers pass these same live lists to observers.
	 */
	protected HashMap<ItofooProtocol.BabyEvent,ArrayList<CoreDataOption>> mOptions = new HashMap<ItofooProtocol.BabyEvent,ArrayList<CoreDataOption>>();
	protected HashMap<ItofooProtocol.BabyEvent,ArrayList<OptionsChangeObserver>> mObservers = new HashMap<ItofooProtocol.BabyEvent,ArrayList<OptionsChangeObserver>>();
	/**
	 * Becomes true after the first load attempt even if that attempt threw, so a failed load is
	 * not retried until onLogout resets it.
	 */
	protected boolean mLoadedFromDB = false;
	/**
	 * getInstance returns whatever is stored here, which is null until something assigns it.
	 */
	protected static Options sInstance;

	public interface OptionsChangeObserver {
		public void onOptionsChanged(ItofooProtocol.BabyEvent type, ArrayList<CoreDataOption> options);
		public void onError(ItofooProtocol.BabyEvent type, ItofooProtocol.RequestCommand cmd, int result);
	}
	
	public static Options getInstance() {
		return sInstance;
	}

	/**
	 * Observers are cleared as well, so they must register again after the next login. Resetting
	 * the flag makes the next read reload rows from the database.
	 */
	public void onLogout() {
		mOptions.clear();
		mObservers.clear();
		mLoadedFromDB = false;
	}
	
	/**
	 * Loads every stored option once and groups the rows by event type, then answers from the
	 * cache. Any exception stops the load part way, and the partial cache still counts as loaded.
	 */
	public ArrayList<CoreDataOption> getEventTypeOptions(ItofooProtocol.BabyEvent type) {
		if(!mLoadedFromDB) {
			try {
				BaseDBHelper helper = BaseDBHelper.getInstance();
				RuntimeExceptionDao<CoreDataOption, ?> dao = helper.getRuntimeExceptionDao(CoreDataOption.class);
				List<CoreDataOption> templeList = dao.queryForAll();
				for(CoreDataOption option : templeList) {
					// Each row stores its event type as a number, which is converted back to the
					// enum to pick the row's bucket.
					ItofooProtocol.BabyEvent eventType = ItofooProtocol.BabyEvent.valueOf(option.getType());
					ArrayList<CoreDataOption> options = mOptions.get(eventType);
					if(options == null) {
						options = new ArrayList<CoreDataOption>();
						mOptions.put(eventType, options);
					}
					options.add(option);
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
			mLoadedFromDB = true;	
		}
		return mOptions.get(type);
	}
	
	/**
	 * Duplicates are not filtered, so an observer added twice gets every notification twice.
	 */
	public void addObserver(ItofooProtocol.BabyEvent type, OptionsChangeObserver observer) {
		ArrayList<OptionsChangeObserver> observers = mObservers.get(type);
		if(observers == null) {
			observers = new ArrayList<OptionsChangeObserver>();
			mObservers.put(type, observers);
		}
		observers.add(observer);
	}
	
	public void removeObserver(ItofooProtocol.BabyEvent type, OptionsChangeObserver observer) {
		ArrayList<OptionsChangeObserver> observers = mObservers.get(type);
		if(observers != null) {
			observers.remove(observer);
			if(observers.isEmpty()) {
				// Removing the empty entry lets the notify methods skip this type with a single
				// null check.
				mObservers.remove(type);
			}
		}
	}
	
	protected void notifyOptionsChanged(ItofooProtocol.BabyEvent type, ArrayList<CoreDataOption> options) {
		ArrayList<OptionsChangeObserver> observers = mObservers.get(type);
		if(observers != null) {
			// The loop walks the live list, so adding or removing an observer of the same type
			// from inside a callback changes the list mid-iteration.
			for(OptionsChangeObserver observer : observers) {
				observer.onOptionsChanged(type, options);
			}
		}
	}
	
	protected void notifyError(ItofooProtocol.BabyEvent type, ItofooProtocol.RequestCommand cmd, int result) {
		ArrayList<OptionsChangeObserver> observers = mObservers.get(type);
		if(observers != null) {
			for(OptionsChangeObserver observer : observers) {
				observer.onError(type, cmd, result);
			}
		}
	}
	
	public abstract void queryOptions(ItofooProtocol.BabyEvent type);
	
	/**
	 * Applies a query reply. Every type listed in the reply gets its list rebuilt, cached objects
	 * with a matching option id are reused, and options the server no longer returns are deleted.
	 * Types missing from a non-empty reply keep their lists.
	 */
	public class QueryOptionsRes implements Network.OnOpResult {
		/**
		 * This type is used only for an empty reply or an error, because each reply entry names
		 * its own type.
		 */
		private final ItofooProtocol.BabyEvent mQueryingEventType;
		public QueryOptionsRes(ItofooProtocol.BabyEvent type) {
			mQueryingEventType = type;
		}
		@Override
		public void onOpResult(long requestId, String cmd, JSONObject jsonObject, int result) {
	    	if(result == 0) {
	    		try {
	    			JSONObject parameters = jsonObject.getJSONObject("parameters");
					JSONArray allOptions = parameters.getJSONArray("options");
					if(allOptions != null && allOptions.length() != 0) {
						for(int i = 0; i < allOptions.length(); ++i) {
							JSONObject option = allOptions.getJSONObject(i);
							int typeId = option.getInt("optypeid");
							final ItofooProtocol.BabyEvent eventType = ItofooProtocol.BabyEvent.valueOf(typeId);
							// The old list is kept aside while a new one replaces it, and matched
							// entries are removed from it. Example: cached ids 3, 5 and 7 with
							// reply ids 5 and 9 give a new list of the reused 5 and a new 9, while
							// 3 and 7 stay here and are deleted from the table.
							ArrayList<CoreDataOption> originItems = mOptions.get(eventType);
							final ArrayList<CoreDataOption> updateItems = new ArrayList<CoreDataOption>();
							mOptions.put(eventType, updateItems);
							JSONArray infoArr = option.getJSONArray("info");
							{
								for(int j = 0; j < infoArr.length(); ++j) {
									JSONObject info = infoArr.getJSONObject(j);
									CoreDataOption item = null;
									int optionId = info.optInt("optionid");
									String name = info.optString("name");
									String resource = info.optString("resource");
									if (originItems != null) {
										for(CoreDataOption originItem : originItems) {
											if(originItem.getOptionId() == optionId) {
												item = originItem;
												item.setName(name);
												item.setResource(resource);
												// Removing inside the for-each is only possible
												// because the loop breaks straight after.
												originItems.remove(item);
												break;
											}
										} 
									}
									if(item == null) {
										item = new CoreDataOption(typeId, optionId, name, resource);
									}
									updateItems.add(item);
								}
							}
							// Observers see the new list before the database write, so they get
							// the change even if persisting fails.
							notifyOptionsChanged(eventType, updateItems);
							try {
								final RuntimeExceptionDao<CoreDataOption, ?> dao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataOption.class);
								// All writes run as one batch; createOrUpdate updates reused rows
								// and inserts new ones.
								dao.callBatchTasks(new Callable<Void>() {
									public Void call() throws Exception {
										for(CoreDataOption item : updateItems) {
											dao.createOrUpdate(item);
										}
										return null;
									}
								});
								if(originItems != null && !originItems.isEmpty()) {
									dao.delete(originItems);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else{// 表示個自己類型沒有選項  刪掉所有資料
						// An empty reply can only be tied to the type this handler was built for.
						// That type's cache becomes an empty list rather than null, and its stored
						// rows are deleted.
						ArrayList<CoreDataOption> originItems = mOptions.get(mQueryingEventType);
						ArrayList<CoreDataOption> updateItems = new ArrayList<CoreDataOption>();
						mOptions.put(mQueryingEventType, updateItems);
						notifyOptionsChanged(mQueryingEventType, updateItems);
						try {
							RuntimeExceptionDao<CoreDataOption, ?> dao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataOption.class);
							if(originItems != null && !originItems.isEmpty()) {
								dao.delete(originItems);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
	    		}catch (JSONException e) {
	    			// A malformed reply is reported with the code it came with, which is 0 here.
	    			// Changes already applied for earlier types in the reply remain.
	    			notifyError(mQueryingEventType, ItofooProtocol.RequestCommand.valueOf(cmd), result);
	    		}
	    	} else {
	    		notifyError(mQueryingEventType, ItofooProtocol.RequestCommand.valueOf(cmd), result);
	    	}
		}
	}
	
	/**
	 * Each new option id returned by the server becomes a CoreDataOption with the requested name
	 * and an empty resource. It is appended to the type's list and inserted into the table.
	 */
	public class AddOptionsRes implements Network.OnOpResult {
		private final ItofooProtocol.BabyEvent mEventType;
		private final String mName;

		public AddOptionsRes(ItofooProtocol.BabyEvent type, String name) {
			mEventType = type;
			mName = name;
		}

		public void onOpResult(long requestId, String cmd,
				JSONObject jsonObject, int result) {
	    	if(result == 0) {
	    		ArrayList<CoreDataOption> options = mOptions.get(mEventType);
	    		if(options == null) {
	    			options = new ArrayList<CoreDataOption>();
	    			mOptions.put(mEventType, options);
	    		}
	    		try {
	    			JSONArray optionIds = jsonObject.getJSONArray("optionid");
	    			for(int i = 0; i < optionIds.length(); ++i) {
	    				int optionId = optionIds.getInt(i);
	    				CoreDataOption option = new CoreDataOption(mEventType.getEvent(), optionId, mName, "");
	    				options.add(option);
	    				// Observers are notified once per returned id, each time with the same
	    				// live list.
	    				notifyOptionsChanged(mEventType, options);
	    				try {
							BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataOption.class).create(option);
						} catch (Exception e) {
							e.printStackTrace();
						}
	    			}
	    		} catch (JSONException e) {
					notifyError(mEventType, ItofooProtocol.RequestCommand.valueOf(cmd), result);
				}
	    	} else {
	    		notifyError(mEventType, ItofooProtocol.RequestCommand.valueOf(cmd), result);
	    	}
		}
	}
	
	public class DelOptionsRes implements Network.OnOpResult {

		private final ItofooProtocol.BabyEvent mEventType;
		private final int mOptionId;
		
		public DelOptionsRes(ItofooProtocol.BabyEvent type, int optionId) {
			mEventType = type;
			mOptionId = optionId;
		}

		@Override
		public void onOpResult(long requestId, String cmd, JSONObject jsonObject, int result) {
	    	if(result == 0) {
	    		ArrayList<CoreDataOption> options = mOptions.get(mEventType);
	    		if(options == null) {
	    			// A type with no cached list cannot be updated, so the reply is only logged
	    			// and observers hear nothing.
	    			Log.e("Options", "Options DelOptionsRes error: typ=" + mEventType);
	    		} else {
	    			try {
	    				JSONArray optionIds = jsonObject.getJSONArray("optionid");
	    				for(int i = 0; i < optionIds.length(); ++i) {
	    					int optionId = optionIds.getInt(i);
	    					
	    					for(int j = 0; j < options.size(); ++j) {
	    						CoreDataOption option = options.get(j);
	    						if(option.getOptionId() == optionId) {
	    							options.remove(j);	
	    							try {
	    								BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataOption.class).delete(option);
	    							} catch (Exception e) {
	    								e.printStackTrace();
	    							}
	    						}
	    					}
	    					// This runs once per id in the reply, whether or not a cached option
	    					// matched it.
	    					notifyOptionsChanged(mEventType, options);
	    				}
	    			} catch (JSONException e) {
						notifyError(mEventType, ItofooProtocol.RequestCommand.valueOf(cmd), result);
					}
	    		}
	    	} else {
	    		notifyError(mEventType, ItofooProtocol.RequestCommand.valueOf(cmd), result);
	    	}
		}
	}
	
}
