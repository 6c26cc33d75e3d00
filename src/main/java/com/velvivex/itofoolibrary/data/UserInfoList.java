/*
 * Caches UserInfo by user id in memory, with a second map for users flagged as banned. The cache
 * is filled from the local database once per login session by loadFromDB, by addUser, and by the
 * asynchronous queryUserInfo request. The query's result handler saves the user to the database,
 * updates both maps and notifies delegates. When the user's logo is not in the image loader's disk
 * cache, it also downloads the logo and notifies again once loading completes.
 * notifyUserInfoChanged calls delegates on the caller's thread, while postNotifyUserInfoChanged
 * moves the call to the main thread. onLogout empties everything and allows the database to be
 * read again.
 */
package com.velvivex.itofoolibrary.data;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.BaseDBHelper;
import com.velvivex.itofoolibrary.storage.CoreUserInfo;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoList {	
	protected static final UserInfoList sInstance = new UserInfoList();
	/**
	 * Set to the raw userinfo JSON whenever a query for the logged-in user's own id succeeds.
	 */
	public static JSONObject communityidsJson;
	private final SparseArray<UserInfo> mAllUserInfo = new SparseArray<UserInfo>();
	/**
	 * Entries are added here only when is_banned is true at the time the user is stored.
	 */
	private final SparseArray<UserInfo> mBannedUserInfo = new SparseArray<UserInfo>();
	private final ArrayList<IUserInfoListDelegate> mDelegates = new ArrayList<IUserInfoListDelegate>();
	/**
	 * Limits the database read to once until onLogout resets it; it stays false if the read
	 * throws, so a later call retries.
	 */
	private boolean mLoadedFromDB = false;
	
	public static UserInfoList getInstance(){
		return sInstance;
	}
	
	/**
	 * Prefers the cached identity of the logged-in user; when that is missing or 0, a
	 * guardian-care application gives guardian and any other gives toddler.
	 */
	public int getSelfIdentity() {
		UserInfo selfInfo = getUserInfoById(Network.getInstance().getUserId());
		if (selfInfo != null && selfInfo.identity != 0) {
			return selfInfo.identity;
		}
		int identity = BaseApplication.sharedApplication().isApplicationGuardianCare() ? 
				UserInfo.USER_IDENTITY_GUARDIAN : UserInfo.USER_IDENTITY_TODDLER;
				return identity;
	}
	
	public UserInfo getUserInfoById(int userId){
		return mAllUserInfo.get(userId);
	}
	public UserInfo getBannedUserInfo(int userId){
		return mBannedUserInfo.get(userId);
	}
	
	public boolean isBannedUser(int userId){
		// indexOfKey returns a negative value when the key is absent.
		return mBannedUserInfo.indexOfKey(userId) >= 0;
	}
	
	/**
	 * Empties only the main map; banned entries, delegates and the loaded flag are kept.
	 */
	public void clear(){
		mAllUserInfo.clear();
	}
	
	/**
	 * Replaces any existing entry with the same id.
	 */
	public void addUser(UserInfo user){
		mAllUserInfo.put(user.userId, user);
		if(user.is_banned)
			mBannedUserInfo.put(user.userId, user);
	}	
	
	/**
	 * Asynchronous; the response goes to QueryUserInfoResult, which updates this cache. The
	 * request is sent for the community id held by BabyList.
	 */
	public static void queryUserInfo(int userId){
		Network.getInstance().postCommunityTask(
				ItofooProtocol.RequestCommand.QUERYUSERINFO.getCommand(),
				"auth/service", getQueryUserInfoRequest(userId),
				BabyList.getInstance().getCommunityId(), new QueryUserInfoResult());
	}
	
	private static JSONObject getQueryUserInfoRequest(int userId){
		JSONObject requestData = new JSONObject();
		try {
			requestData.put("userid", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return requestData;
	}
	
	public void addDelegate(IUserInfoListDelegate delegate) {
		mDelegates.add(delegate);
	}
	
	public void delDelegate(IUserInfoListDelegate delegate) {
		mDelegates.remove(delegate);
	}
	
	public void notifyUserInfoChanged(final UserInfo userInfo) {
		// Iterates over a copy so delegates may add or remove themselves while being notified.
		final ArrayList<IUserInfoListDelegate> delegates = new ArrayList<IUserInfoListDelegate>(mDelegates);
		for (IUserInfoListDelegate delegate : delegates) {
			delegate.onUserInfoChanged(userInfo);
		}
	}
	
	public void postNotifyUserInfoChanged(final UserInfo userInfo) {
		// The handler runs the notification on the main thread, so delegates can touch views; the
		// same user object is delivered later.
		BaseApplication.sharedApplication().getMainThreadHandler().post(new Runnable() {

			@Override
			public void run() {
				notifyUserInfoChanged(userInfo);
			}
						
		});
	}
	
	public void onLogout() {
		mAllUserInfo.clear();
		mBannedUserInfo.clear();
		mDelegates.clear();
		this.mLoadedFromDB = false;
	}
	
	
	/**
	 * Rebuilds in-memory copies from every stored row, adding each flagged row to the banned map
	 * as well.
	 */
	public void loadFromDB() {
		if (!mLoadedFromDB) {
			try {
				RuntimeExceptionDao<CoreUserInfo, Integer> dao = BaseDBHelper.getInstance().
						getRuntimeExceptionDao(CoreUserInfo.class);
				List<CoreUserInfo> userList = dao.queryForAll();
				for (CoreUserInfo userInfo : userList) {
					UserInfo copy = new UserInfo(userInfo);
					mAllUserInfo.put(copy.userId, copy);
					if (copy.is_banned) {
						mBannedUserInfo.put(copy.userId, copy);
					}
				}
				mLoadedFromDB = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	public interface IUserInfoListDelegate {
		public void onUserInfoChanged(UserInfo userInfo);
	}
		
	/**
	 * A non-zero result or a missing "userinfo" object leaves the cache untouched and notifies
	 * nobody.
	 */
	private static class QueryUserInfoResult implements Network.OnOpResult{
		@Override
		public void onOpResult(long id, String key, JSONObject jsonData,
				int result) {
			final UserInfo userInfo;
			if(result == 0){
				final JSONObject jsonUserInfo = Network.parseJSONObjectValue(
						jsonData, "userinfo");
				if (jsonUserInfo != null) {
					userInfo = new UserInfo(jsonUserInfo);
					// The database row is written before the in-memory maps are updated.
					userInfo.saveToDB();
					// For the logged-in user, the raw JSON is also kept and handed to Network to
					// refresh its current-user state.
					if(userInfo.userId ==  Network.getInstance().getUserId()){
						communityidsJson = jsonUserInfo;
						Network.getInstance().syncCurrentUser(userInfo, jsonUserInfo);
					}
					final UserInfoList instance = UserInfoList.getInstance();
					instance.mAllUserInfo.put(userInfo.userId, userInfo);
					if(userInfo.is_banned){
						if (!instance.isBannedUser(userInfo.userId)){
							instance.mBannedUserInfo.put(userInfo.userId, userInfo);
						}
					}
					// The first notification carries the new text fields; the image listener may
					// send a second one once the logo is on disk.
					instance.notifyUserInfoChanged(userInfo);
					
					if (!TextUtils.isEmpty(userInfo.logo)) {
						final String photoUrl = BabyUtility.formatPhotoUrl(userInfo.logo);
						final ImageLoader ImageLoader = ImageUtility.getAppStorageImageLoader(BaseApplication.sharedApplication());
				        // A logo already in the disk cache triggers no download, so only one
				        // notification is sent.
				        if (ImageLoader.getDiskCache().get(photoUrl) == null) {
				        	ImageLoader.loadImage(photoUrl, new ImageLoadingListener() {
								
								@Override
								public void onLoadingStarted(String imageUri, View view) {
								}
								
								@Override
								public void onLoadingFailed(String imageUri, View view,
										FailReason failReason) {
								}
								
								@Override
								public void onLoadingComplete(String imageUri, View view,
										Bitmap loadedImage) {
									// Notifies again with the same object so views can now load
									// the cached picture.
									getInstance().notifyUserInfoChanged(userInfo);
								}
								
								@Override
								public void onLoadingCancelled(String imageUri, View view) {
								}
							});
				        }
					}

				}
			}
		}
	}
}
