/*
 * Runs one continuous AMap location client and sends each fix to the groups being watched in the
 * background. startGroupBackgroundLocation adds a group ID to a map it shares with SchoolBus and
 * starts the client. stopGroupBackgroundLocation removes the ID and stops the client once the map
 * is empty. On every fix the listener may shift the latitude in test mode and keeps a copy of the
 * fix. It then sends a location chat message to every group in the map and passes the fix to
 * SchoolBus. The client is created lazily by the first start or stop call.
 */
package com.velvivex.guardiancare;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.velvivex.itofoolibrary.im.ChatMessage;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.IMUtility;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.schoolbus.SchoolBus;

import java.util.HashMap;
import java.util.Iterator;

public class GaodeLocation {
	
	private static GaodeLocation sInstance;
	private boolean mLocationServiceRunning = false;
	private long mLocationTime = 0;
	/**
	 * Time of the latest fix in ms. mLocationTime holds when the client was first started, and the
	 * test-mode offset uses the difference between the two.
	 */
	private long mLocationTime2 = 0;

	/**
	 * This is the same map object SchoolBus holds, not a copy, so groups added or removed here are
	 * seen by SchoolBus and the reverse; only its keys are read.
	 */
	private HashMap<String, Boolean> mCurrentGroupIdArr = SchoolBus.getInstance().mCurrentGroupIdArr;
	//定位相关
	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOption = null;
	private AMapLocation mCurrentLocation;
	//定位回调监听
	AMapLocationListener locationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation loc) {
			//定位成功回调信息，设置相关消息
			if (loc != null) {
				mLocationTime2 = System.currentTimeMillis();
				// In test mode the latitude grows by 0.0001 degrees per second since the first
				// start; for example, 10000 ms after start it is raised by 0.001 degrees.
				if(GroupList.getTestStatus()) {
					// 测试模式下按经过的时间偏移纬度
					loc.setLatitude(loc.getLatitude() + (double) (mLocationTime2 - mLocationTime) * 0.0001/1000);
				}
				IMUtility.traceLocation("onLocationChanged " + loc.getProvider(), loc);
				setLocation(loc);
				Log.d("GaodeLocation", "broadcast current group array = " + mCurrentGroupIdArr.toString());
				// One message is built and sent to each group. With no watched groups nothing is
				// sent, but SchoolBus is still notified below.
				if(! mCurrentGroupIdArr.isEmpty()) {
					String locationString = IMUtility.formatLocation(loc);
					ChatMessage message = new ChatMessage(
							Network.getInstance().getUserId(), locationString, "application/location");
					// 发送位置给所有正在监护的群
					for (Iterator<String> it = mCurrentGroupIdArr.keySet().iterator(); it.hasNext();) {
						String groupId = it.next();
						GroupList.sInstance.sendGroupLocation(groupId, message);
					};
				}
				SchoolBus.getInstance().notifyLocation(loc);
			} else {
				Log.d("GaodeLocation", "定位失败，loc is null");
			}
		}
	};

	public static GaodeLocation getInstance() {
		if (sInstance == null) {
			sInstance = new GaodeLocation();
		}
		return sInstance;
	}
	
	public boolean isLocationServiceRunning() {
		return mLocationServiceRunning;
	}
	
	//初始化定位
	private void initLocation(){
		//初始化client
		locationClient = new AMapLocationClient(ItofooApplication.sharedApplication());
		//设置定位参数
		locationOption = getDefaultOption();
		locationClient.setLocationOption(locationOption);
        //设置定位监听
		locationClient.setLocationListener(locationListener);
	}
	
	/**
	 * 默认的定位参数
	 */
	private AMapLocationClientOption getDefaultOption(){
		AMapLocationClientOption mOption = new AMapLocationClientOption();
		mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//可选，设置定位模式
		mOption.setGpsFirst(true);//可选，设置是否gps优先
		mOption.setHttpTimeOut(30000);//可选，设置网络请求超时时间
		// Continuous mode with a 1000 ms interval, so while running the listener and every watched
		// group get a fix at that interval.
		mOption.setInterval(1000);//可选，设置定位间隔
		mOption.setNeedAddress(false);//可选，设置是否返回逆地理地址信息
		mOption.setOnceLocation(false);//可选，设置是否单次定位
		mOption.setOnceLocationLatest(false);//可选，设置是否等待wifi刷新
		// setLocationProtocol is a static call, so it applies to the option class as a whole
		// rather than only to mOption.
		AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);//可选，设置网络请求的协议
		mOption.setSensorEnable(false);//可选，设置是否使用传感器
		mOption.setWifiScan(true); //可选，设置是否开启wifi扫描
		mOption.setLocationCacheEnable(true); //可选，设置是否使用缓存定位
		return mOption;
	}
	
	/**
	 * 开始定位
	 */
	public void startLocationService(Context ctx){
		// The client and start time are set only on the first start. Later starts reuse the
		// client, so the test-mode offset keeps counting from that first start.
		if(null == locationClient){
			initLocation();
			mLocationTime = System.currentTimeMillis();
			mLocationTime2 = 0;
		}
		//设置定位参数
		locationClient.setLocationOption(locationOption);
		// 启动定位
		locationClient.startLocation();
		mLocationServiceRunning = true;
	}
	
	public void checkLocationListener(Context ctx) {
		if (null == locationClient) {
			startLocationService(ctx);
		}
	}
	
	/**
	 *停止定位
	 */
	public void stopLocationService(Context ctx) {
		// Creates the client if needed so stopLocation has a target even when stop comes before
		// any start; mLocationTime is not set on this path.
		if (null == locationClient) {
			initLocation();
		}
		locationClient.stopLocation();
		mLocationServiceRunning = false;
	}

	private void setLocation(AMapLocation loc) {
		// The first fix is copied. Later fixes update only latitude and longitude on that copy, so
		// its time stays that of the first fix and the logged gap is measured from it.
		if(mCurrentLocation == null) {
			Log.d("GaodeLocation", "SchoolBus - setLocation first at : " + loc.getTime());
			mCurrentLocation = new AMapLocation(loc);
		} else {
			Log.d("GaodeLocation", "SchoolBus - setLocation between last: " + (loc.getTime() - mCurrentLocation.getTime()));
			mCurrentLocation.setLatitude(loc.getLatitude());
			mCurrentLocation.setLongitude(loc.getLongitude());
		}
	}
	
	public AMapLocation getCurrentLocation() {
		return mCurrentLocation;
	}
	
	/**
	 * 该方法作用为保存当前正在哪个群在后台监护
	 * @param ctx
	 * @param submode
	 * @param groupId
	 */
	public void startGroupBackgroundLocation(Context ctx, int submode, String groupId) {	   //传入submode，groupid启动schoolbus
		// The group is added before starting, so the first fix already reaches it. Re-adding an
		// existing ID just overwrites its entry.
		mCurrentGroupIdArr.put(groupId, true);
		startLocationService(ctx);
		SchoolBus.getInstance().setVehicleGroupRunningSetting(submode, groupId);
	}
		
	public void stopGroupBackgroundLocation(Context ctx, int submode, String groupId) {   // 停止某个指定群的后台监护
		mCurrentGroupIdArr.remove(groupId);
		// The whole client stops only when no group is left in the map, so the remaining groups
		// keep receiving locations.
		if (mCurrentGroupIdArr.isEmpty()) {
			stopLocationService(ctx);
		}
		SchoolBus.getInstance().clearVehicleGroupRunningSetting();
	}
	
   /**
     * system notification
     */
	private Notification buildNotification(Context ctx) {
        Notification notification = null;
        Notification.Builder builder = new Notification.Builder(ctx);

        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(ctx.getString(R.string.schcool_bus_going))
                .setWhen(System.currentTimeMillis());
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        return notification;
    }
}
