/*
 * Shows one school-bus trip event for a baby. The screen has a header with the bus and its keeper
 * teacher, a map that tracks the vehicle and the user's own position, and a list of trip states
 * sorted by time. Once any state has index 2 or 3, the map is hidden and the states and an
 * optional guardian signature photo show in a scroll view instead. updateEventInfo parses the
 * event JSON into fields that the lifecycle methods, refreshUI and StateAdapter read. SchoolBus
 * and GroupList deliver positions to the delegates registered in onMapLoaded. Updates that arrive
 * while paused are queued and applied on resume. Camera, locations and the camera-moved flag are
 * written into the arguments bundle, so they survive pause and recreation.
 */
package com.velvivex.guardiancare;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.Projection;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.velvivex.itofoogaodemap.MapUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.schoolbus.LocationOnResume;
import com.velvivex.itofoolibrary.schoolbus.SchoolBus;
import com.velvivex.itofoolibrary.schoolbus.group.GroupChatFragment;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.WidgetUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as a SchoolBus, GroupList and push-message delegate and as the map-loaded listener.
 * Each callback ends up in the marker and camera helpers or in a re-query of the event.
 */
public class VehicleFragment extends EventBaseFragment 
							 implements SchoolBus.ILocationDelegate, 
							 			GroupList.IGroupLocationDelegate, 
							 			GroupList.IGroupVehicleDelegate,
							 			BabyPushMessage.ToddlerCarePushDelegate,
										AMap.OnMapLoadedListener{
	/**
	 * Tags for the dialogs this fragment shows, so the fragment manager can find them again.
	 */
	private static final String ALERT_QUERY_GROUP = "alert_query_group";
	private static final String TAG_QUERY_GROUP = "tag_query_group";
	private static final String ALERT_GROUP_VEHICLE_CLOSE = "alert_group_vehicle_close";
	/**
	 * Keys under which state is stored in getArguments(), not in the saved-state bundle, so
	 * onCreate and onResume can read it back.
	 */
	private static final String ARG_KEY_LOCATION_VEHICLE = "arg_key_location_vehicle";
	private static final String ARG_KEY_LOCATION_SELF = "arg_key_location_self";
	private static final String ARG_KEY_CAMERA_MOVED = "arg_key_camera_moved";
	private static final String ARG_KEY_CAMERA_POSITION = "arg_key_camera_position";
	/**
	 * Row count the state list is sized to while the trip is still running. Once it completes, the
	 * list takes the height of all its rows.
	 */
	private static final int MAX_STATE_LIST_COUNT = 3;
	
	/**
	 * User id of the teacher keeping the vehicle. Comparing it with the current user id sets
	 * mIsSelfOwner.
	 */
	private int mKeeperId;
	private int mDirection;	// 0-接车，1-送车
	private String mEventKey;
	private JSONObject mJsonVehicle;
	private JSONObject mJsonGroup;
	/**
	 * Non-null states from the event, newest first. StateAdapter reads rows straight from this
	 * list.
	 */
	private ArrayList<JSONObject> mArrayStates;
	/**
	 * Path of the guardian signature photo. An empty value hides the signature layer on the
	 * completed screen.
	 */
	private String mGuardianSign;
	
	private String mIconOfBus;
	private String mNameOfBus;
	private String mIconOfTeacher;
	private String mNameOfTeacher;
	private String mAccountOfTeacher;
	/**
	 * True when the current user is the keeper. Their own device position is then treated as the
	 * vehicle position, and the map's own-location layer stays off.
	 */
	private boolean mIsSelfOwner;
	/**
	 * True when the current user is one of the vehicle's teachers. This keeps the group button
	 * visible while the trip runs.
	 */
	private boolean mIsSelfInTeacher;
	
	LinearLayout mLayerVehicle;
	WebImageView mBusIcon;
	TextView mBusName;
	WebImageView mTeacherIcon;
	TextView mTeacherName;
	
	TextureMapView mMapView; 
	AMap mAMap;

	
	Button mBtnGroup;

	ScrollView mCompleteContainer;
	
	LinearLayout mLayerStates;
	TextView mTvTime;
	ListView mListStates;
	StateAdapter mAdapter;
	View mLayerSign;
	WebImageView mSignPhoto;

	/**
	 * Records whether permission was granted, so onDestroyView only stops the location service it
	 * started.
	 */
	boolean mPermissionGranted;
	/**
	 * Listener handed over by the map's LocationSource. Pushing a Location into it draws the
	 * own-position dot. It is null while the layer is deactivated.
	 */
	private LocationSource.OnLocationChangedListener mOnLocationChangedListener;
	Location mSelfLocation;
	Location mLocationVehicle;
	/**
	 * Once true, later camera moves pan with animation at the current zoom instead of jumping to
	 * zoom 15. It is also used to avoid overriding a camera the user or a saved state already
	 * placed.
	 */
	boolean mCameraMoved;
	Marker mMarkerSelf;
	Circle circle;
	Marker mMarkerVehicle;
	/**
	 * Token for the running marker animation. A runnable keeps posting frames only while its
	 * handler is still this one, so replacing or nulling it stops the animation.
	 */
	Handler mAnimateMarkerHandler;
	
	/**
	 * Pending on-resume jobs for own and group location updates. Each new update replaces the
	 * previous job, so only the latest position is applied.
	 */
	private BaseFragment.DoItOnResume mDoLocationChangedOnResume;
	protected LocationOnResume mDoGroupLocationChangedOnResume;
	
	/**
	 * Reads the event through opt* calls, so missing keys give 0, an empty string or null instead
	 * of throwing. It must run before anything reads mJsonVehicle, mJsonGroup or mArrayStates.
	 */
	private void updateEventInfo(){
		mKeeperId = mEventInfo._event.optInt("keeperid");
		mDirection = mEventInfo._event.optInt("direction");
		mEventKey = mEventInfo._event.optString("key");
		mJsonVehicle = mEventInfo._event.optJSONObject("vehicle");
		mJsonGroup = mEventInfo._event.optJSONObject("group");

		JSONArray array = mEventInfo._event.optJSONArray("states");
		mArrayStates = new ArrayList<JSONObject>();
		// A missing or empty states array leaves the list empty, and the adapter then shows no
		// rows.
		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); ++i) {
				JSONObject state = array.optJSONObject(i);
				if (state != null) {
					mArrayStates.add(state);
				}
			}
			// Sorts descending by time: the comparator compares o2 with o1. States at 8:00 and
			// 8:30 therefore end up 8:30 first.
			Collections.sort(mArrayStates, new Comparator<JSONObject>() {
				
				@Override
				public int compare(JSONObject o1, JSONObject o2) {
					
					GregorianCalendar time1 = BabyEvent.parseDateTimeValue(o1.optJSONObject("time"));
					GregorianCalendar time2 = BabyEvent.parseDateTimeValue(o2.optJSONObject("time"));
					return time2.compareTo(time1);
				}
			});
		}
		mGuardianSign = mEventInfo._event.optString("guardiansign");
	}
	
	/**
	 * Works out the teacher header and the ownership flags from the vehicle's teacher list, then
	 * restores positions saved by onSaveInstanceState. On a first creation those keys are absent,
	 * so the values are null and false.
	 */
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	updateEventInfo();

    	mIconOfBus = SchoolBus.getVehicleLogo(mJsonVehicle);
    	mNameOfBus = SchoolBus.getVehicleName(mJsonVehicle);

		int keeper = mKeeperId;
		int uid = Network.getInstance().getUserId();
		JSONArray teachers = SchoolBus.getVehicleTeachers(mJsonVehicle);
		String logo = null;
		String name = null;
		String account = null;
		// If several teacher entries match the keeper, the last one wins. If none match, the
		// teacher logo, name and account stay null.
		if (teachers != null) {
			for (int i = 0; i < teachers.length(); ++i) {
				JSONObject teacher = teachers.optJSONObject(i);
				int id = teacher.optInt("user");
				if (id == keeper) {
					logo = teacher.optString("logo");
					name = teacher.optString("nickname");
					account = teacher.optString("account");
				}
				if (id == uid) {
					mIsSelfInTeacher = true;
				}
			}
		}
		mIconOfTeacher = logo;
		mNameOfTeacher = name;
		mAccountOfTeacher = account;
		mIsSelfOwner = (keeper == Network.getInstance().getUserId());

		// Restores the last own and vehicle positions, so a recreated map can be redrawn without
		// waiting for new fixes.
		mSelfLocation = getArguments().getParcelable(ARG_KEY_LOCATION_SELF);
		mLocationVehicle = getArguments().getParcelable(ARG_KEY_LOCATION_VEHICLE);
		mCameraMoved = getArguments().getBoolean(ARG_KEY_CAMERA_MOVED);
	}

	/**
	 * Initializes the map SDK with the activity before onViewCreated builds the map view. A
	 * RemoteException is only printed.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			MapsInitializer.initialize(activity);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}
    
    /**
     * The layout is inflated without a parent and returned as the fragment's root.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_vehicle_fragment, null);
    }
    
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	super.restoreBarRight();
    	
    	mLayerVehicle = (LinearLayout) view.findViewById(R.id.layerVehicle);
    	mBusIcon = (WebImageView) view.findViewById(R.id.bus_icon);
    	mBusName = (TextView) view.findViewById(R.id.bus_name);
    	mTeacherIcon = (WebImageView) view.findViewById(R.id.teacher_icon);
    	mTeacherName = (TextView) view.findViewById(R.id.teacher_name);

    	mBusIcon.setImageURL(BabyUtility.formatPhotoUrl(mIconOfBus), R.drawable.schoolbus, R.drawable.schoolbus);
    	mBusName.setText(mNameOfBus);
    	mTeacherIcon.setRound(true);
    	BabyUtility.displayToddlerLogoView(mIconOfTeacher, mTeacherIcon);
    	mTeacherName.setText(SchoolBus.formatTeacherShowName(getActivity(), mAccountOfTeacher, mNameOfTeacher));

    	mMapView = (TextureMapView) view.findViewById(R.id.mapView);
		// The map view needs the saved state in onCreate before getMap is called. The fragment
		// forwards its later lifecycle callbacks to the map view by hand.
		mMapView.onCreate(savedInstanceState);
		mAMap = mMapView.getMap();
		// The rest of the map setup and the delegate registration wait for onMapLoaded, so no
		// location callback reaches a map that is not yet set up.
		mAMap.setOnMapLoadedListener(this);

		mLayerStates = (LinearLayout) view.findViewById(R.id.layerStates);
    	mBtnGroup = (Button) view.findViewById(R.id.group_notify);
    	mBtnGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickGroup();
			}
		});
    	
    	mTvTime =  (TextView) view.findViewById(R.id.time);
    	mTvTime.setText(formatInfoTime(mEventInfo._time));
    	mListStates = (ListView) view.findViewById(R.id.listStates);
    	mAdapter = new StateAdapter();
    	mListStates.setAdapter(mAdapter);
    	
    	mCompleteContainer = (ScrollView) view.findViewById(R.id.completedContainer);
    	mLayerSign = view.findViewById(R.id.layerSign);
    	mSignPhoto = (WebImageView) view.findViewById(R.id.signPhoto);
    	mSignPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickSign();
			}
		});
    	
    	// A completed trip switches to the scroll view with the full list and the signature. The
    	// empty branches keep the group button visible for the GuardianCare application and for
    	// the vehicle's teachers. Everyone else loses it.
    	if (this.isVehicleCompleted()) {
    		mMapView.setVisibility(View.GONE);
    		mCompleteContainer.setVisibility(View.VISIBLE);
    		mBtnGroup.setVisibility(View.GONE);
    		this.moveLayerStatesToCompleteContainer();
    		WidgetUtility.setListViewHeightBasedOnChildren(mListStates, mAdapter.getCount());
    		
    		if (!TextUtils.isEmpty(mGuardianSign)) {
    			mLayerSign.setVisibility(View.VISIBLE);
    			BabyUtility.displayPhotoImage(mGuardianSign, mSignPhoto);
    		}
    		else {
    			mLayerSign.setVisibility(View.GONE);
    		}
    	}
    	else if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
    	}
    	else if (mIsSelfInTeacher) {
    	}
    	else {
    		mBtnGroup.setVisibility(View.GONE);
    	}
    	
    	// While the trip runs, the list height is fixed to MAX_STATE_LIST_COUNT rows and the
    	// server is asked about the vehicle's group; see checkQueryVehicle.
    	if (!this.isVehicleCompleted()) {
    		WidgetUtility.setListViewHeightBasedOnChildren(mListStates, MAX_STATE_LIST_COUNT);
    		checkQueryVehicle(mEventInfo._communityId, SchoolBus.getVehicleId(mJsonVehicle), SchoolBus.getGroupId(mJsonGroup));
    	}
    
		// Removed again in onDestroyView. Pushes for this event re-query it through
		// onPushMessageChanged.
		BabyPushMessage.sIntance.addDelegate(this);
	}

	/**
	 * Runs once the map is ready. The LocationSource is set in initGaodeMap before the location
	 * delegates are added, so the listener can be activated before positions arrive. The last
	 * known position, if any, then seeds the view.
	 */
	public void onMapLoaded() {
    	if (mAMap == null) {
    		mAMap = mMapView.getMap();
    	}

		initGaodeMap();
		GroupList.sInstance.addDelegate(this);
		SchoolBus.getInstance().addDelegate(this);
		
		requestLocationPermission(new PermissionUtility.IPermissionCallback2() {
			
			@Override
			public void onGranted() {
				mPermissionGranted = true;
				// The keeper gets no own-location layer, because their position is drawn as the
				// car marker instead.
				mAMap.setMyLocationEnabled(!mIsSelfOwner);
				SchoolBus.getInstance().startLocationService(getActivity());
			}
			
			@Override
			public void onDenied() {
				mPermissionGranted = false;
			}
		});

		// A completed trip hides the map, so no seed position is placed on it.
		if (!isVehicleCompleted()) {
			Location loc = SchoolBus.getInstance().getCurrentLocation();
			if (loc != null) {
				// The raw position is passed through MapUtility.gps2Gaode before use, like every
				// position entering this fragment.
				MapUtility.gps2Gaode(getActivity(),loc);
				if (mIsSelfOwner) {
					setLocationVehicle(loc, true);
					setMarkVehicle();
				}
				else {
					// Moves the camera only if no restored state has placed it already.
					setSelfLocation(loc, !mCameraMoved);
					if (mOnLocationChangedListener != null)
						mOnLocationChangedListener.onLocationChanged(loc);
				}
			}
		}
	}

    /**
     * Configures controls and the own-location layer. The LocationSource itself does no
     * positioning: it only keeps the listener the map hands over, and this fragment pushes
     * positions into it.
     */
    private void initGaodeMap() {
        AMap aMap = mAMap;
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);

        UiSettings uis = aMap.getUiSettings();
        uis.setAllGesturesEnabled(true);
        uis.setCompassEnabled(true);
        uis.setMyLocationButtonEnabled(true);
        uis.setZoomControlsEnabled(true);
        uis.setScaleControlsEnabled(true);
        
        //set location change listener
        MyLocationStyle myLocationStyle;
        myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.gps_point));
        myLocationStyle.strokeColor(Color.BLACK);//设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));//设置圆形的填充颜色
        myLocationStyle.strokeWidth(1.0f);//设置圆形的边框粗细
        // The dot follows updates without recentring the camera, which leaves camera control to
        // moveMapCamera and the bounds animations.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW_NO_CENTER);
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setLocationSource(new LocationSource() {
			
			@Override
			public void deactivate() {
				mOnLocationChangedListener = null;
			}
			
			@Override
			public void activate(OnLocationChangedListener onLocationChangedListener) {
				mOnLocationChangedListener = onLocationChangedListener;
			}
		});

    }

	/**
	 * Undoes the registrations in onViewCreated and onMapLoaded before the view goes away.
	 */
	public void onDestroyView() {
		ChatMessageImageViewer.hideImageViewer(false);
		BabyPushMessage.sIntance.delDelegate(this);
		if (mAMap != null) {
			if (mPermissionGranted) {
				SchoolBus.getInstance().stopLocationService(getActivity());
			}
			SchoolBus.getInstance().delDelegate(this);
			GroupList.sInstance.delDelegate(this);
			// The map is cleared only once a vehicle marker exists. Dropping the reference lets a
			// later view create a fresh marker instead of animating a removed one.
			if (mMarkerVehicle != null) {
				mAMap.clear();
				mMarkerVehicle = null;
			}
		}
		super.onDestroyView();
	}

	/**
	 * Restores the camera that onPause saved into the arguments, and keeps the screen on while the
	 * fragment is visible.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mMapView != null) {
			mMapView.onResume();
			if (mAMap != null) {
				CameraPosition cp = getArguments().getParcelable(ARG_KEY_CAMERA_POSITION);
				if (cp != null) {
					mAMap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
				}
			}
		}
		// checkLocationListener is called only when the location service is already running.
		if (SchoolBus.getInstance().isLocationServiceRunning()) {
			SchoolBus.getInstance().checkLocationListener(getActivity());
		}
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Nulling the animation token stops any marker animation at its next frame. The camera is
	 * saved so onResume can put it back.
	 */
	@Override
	public void onPause() {
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (mMapView != null) {
			mAnimateMarkerHandler = null;
			if (mAMap != null) {
				mAMap.stopAnimation();
				CameraPosition cp = mAMap.getCameraPosition();
				if (cp != null) {
					getArguments().putParcelable(ARG_KEY_CAMERA_POSITION, cp);
				}
			}
			mMapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mMapView != null) {
			mMapView.onDestroy();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mMapView != null) {
			mMapView.onLowMemory();
		}
	}

	/**
	 * Positions and the camera flag go into the arguments bundle rather than outState, because
	 * onCreate reads them from getArguments().
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
		if (mSelfLocation != null) {
			getArguments().putParcelable(ARG_KEY_LOCATION_SELF, mSelfLocation);
		}
		if (mLocationVehicle != null) {
			getArguments().putParcelable(ARG_KEY_LOCATION_VEHICLE, mLocationVehicle);
		}
		getArguments().putBoolean(ARG_KEY_CAMERA_MOVED, mCameraMoved);
	}

	/**
	 * The first call adds a centred car marker. Later calls animate it to the new position, unless
	 * both the latitude and the longitude change by less than 0.00002 degrees (about 2 m of
	 * latitude). Such a small move also cancels any running animation. Example: a change from
	 * 30.000000 to 30.000010 is ignored.
	 */
	private void setMarkVehicle() {
		if (mLocationVehicle == null)
			return;

		// 校车图标
		if (mMarkerVehicle == null) {
			MarkerOptions oMarker = new MarkerOptions();
			oMarker.draggable(false);
			oMarker.anchor(0.5f, 0.5f);
			oMarker.position(new LatLng(mLocationVehicle.getLatitude(), mLocationVehicle.getLongitude())).icon(BitmapDescriptorFactory
					.fromResource(R.drawable.car));

			mMarkerVehicle = mAMap.addMarker(oMarker);
		}
		else {
			LatLng pos = mMarkerVehicle.getPosition();
			if (pos != null) {
				double offX = pos.latitude - mLocationVehicle.getLatitude();
				double offY = pos.longitude - mLocationVehicle.getLongitude();
				if (Math.abs(offX) < 0.00002f && Math.abs(offY) < 0.00002f) {
					mAnimateMarkerHandler = null;
					return;
				}
			}
			animateMarker(mMarkerVehicle, new LatLng(mLocationVehicle.getLatitude(), mLocationVehicle.getLongitude()), false);
		}
	}

	/**
	 * Copies the position into its own Location object, so the caller can reuse its instance. The
	 * camera follows only on request, and that marks the camera as moved.
	 */
	private void setLocationVehicle(Location location, boolean moveCamera) {
		if (mLocationVehicle == null)
			mLocationVehicle = new Location(location);
		else
			mLocationVehicle.set(location);
		
		final double degLat = location.getLatitude();
		final double degLng = location.getLongitude();

		if (moveCamera) {
			moveMapCamera(degLat, degLng);
			mCameraMoved = true;
		}
	}
	
	/**
	 * Adds the own marker with a 100-metre circle on the first call. Later calls move the marker
	 * and circle directly without animation, and skip moves below the same 0.00002-degree
	 * threshold.
	 */
	private void setMarkSelf() {
		if (mSelfLocation == null)
			return;

		// 定位气泡
		if (mMarkerSelf == null) {
			MarkerOptions oMarker = new MarkerOptions();
			oMarker.draggable(false);
			oMarker.anchor(0.5f, 0.5f);
			oMarker.position(new LatLng(mSelfLocation.getLatitude(), mSelfLocation.getLongitude())).icon(BitmapDescriptorFactory
					.fromResource(R.drawable.gps_point));

			//添加到地图上去
			mMarkerSelf = mAMap.addMarker(oMarker);

			//circle of 100 meters
			circle = mAMap.addCircle(new CircleOptions().center(new LatLng(mSelfLocation.getLatitude(), mSelfLocation.getLongitude()))
			        .radius(100).strokeColor(Color.BLACK)
			        .fillColor(Color.argb(100, 0, 0, 180)).strokeWidth(1));
		}
		else {
			LatLng pos = mMarkerSelf.getPosition();
			if (pos != null) {
				double offX = pos.latitude - mSelfLocation.getLatitude();
				double offY = pos.longitude - mSelfLocation.getLongitude();
				if (Math.abs(offX) < 0.00002f && Math.abs(offY) < 0.00002f) {
					mAnimateMarkerHandler = null;
					return;
				}
			}
			mMarkerSelf.setPosition(new LatLng(mSelfLocation.getLatitude(), mSelfLocation.getLongitude()));
			circle.setCenter(new LatLng(mSelfLocation.getLatitude(), mSelfLocation.getLongitude()));
		}
	}
	
	/**
	 * Same as setLocationVehicle, but for the user's own position.
	 */
	private void setSelfLocation(Location location, boolean moveCamera) {
		if (mSelfLocation == null)
			mSelfLocation = new Location(location);
		else
			mSelfLocation.set(location);
		
		final double degLat = location.getLatitude();
		final double degLng = location.getLongitude();

		if (moveCamera) {
			moveMapCamera(degLat, degLng);
			mCameraMoved = true;
		}
	}

	/**
	 * Callers set mCameraMoved only after this returns, so the check sees the earlier state. The
	 * first move jumps to zoom 15, and later ones pan with animation at the current zoom.
	 */
	private void moveMapCamera(double lat, double lng) {
		AMap aMap = mAMap;
		LatLng point = new LatLng(lat, lng);
		if (!mCameraMoved) {
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
		}
		else {
			aMap.animateCamera(CameraUpdateFactory.changeLatLng(point));
		}
	}
	
	/**
	 * Moves the marker linearly over 500 ms with a frame every 33 ms, about 30 frames a second. At
	 * 250 ms, t is 0.5 and the marker sits halfway between the start and the target.
	 */
	public void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mAMap.getProjection();
        // The start is the marker position passed through the screen projection and back, which
        // snaps it to a screen pixel.
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A newer animation, onPause or a skipped tiny move replaces this token, which
                // ends the older frame loop here.
                if (handler != mAnimateMarkerHandler) 
                    return;
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    handler.postDelayed(this, 33);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
        // post only queues the runnable, so this assignment happens before its first run.
        // Otherwise the first frame would fail the token check and the animation would end at
        // once.
        mAnimateMarkerHandler = handler;
    }

	/**
	 * Parses the states again from the event instead of reading mArrayStates. It is true as soon
	 * as any state has index 2 or 3, and false when there is no event or no states array.
	 */
	private boolean isVehicleCompleted() {
		if (mEventInfo != null) {
			JSONArray states = Network.parseJSONArrayValue(mEventInfo._event, "states");
			if (states != null) {
				for (int i = 0; i < states.length(); ++i) {
					JSONObject state = states.optJSONObject(i);
					if (state != null) {
						int index = state.optInt("index");
						if (index == 2 || index == 3) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * The device's own position from SchoolBus. It is applied at once while resumed. Otherwise it
	 * replaces any pending own-position job, so only the newest position is applied on resume.
	 */
	@Override
	public void onLocationChanged(final Location location) {
		
		MapUtility.gps2Gaode(getActivity(),location);
		
		if (isResumed())
			onResumeLocationChanged(location);
		else {
			if (mDoLocationChangedOnResume != null) {
				mDoItOnResumeJobs.remove(mDoLocationChangedOnResume);
			}
			mDoLocationChangedOnResume = new LocationOnResume(location) {
				@Override
				public void doIt() {
					mDoLocationChangedOnResume = null;
					onResumeLocationChanged(_location);
				}
			};
			addDoItOnResumeJob(mDoLocationChangedOnResume);
		}
	}

	/**
	 * Always feeds the own-location layer first. The keeper's position then moves the car. For
	 * other users, the first own fix after the vehicle is known frames both points together.
	 */
	public void onResumeLocationChanged(Location location) {
		if (mOnLocationChangedListener != null)
			mOnLocationChangedListener.onLocationChanged(location);
		
		if (mIsSelfOwner) {
			setLocationVehicle(location, true);
			setMarkVehicle();
		}
		else {
			if (mSelfLocation == null) {
				if (mLocationVehicle == null) {
					setSelfLocation(location, !mCameraMoved);
				}
				else {
					setSelfLocation(location, false);
					final LatLngBounds bounds = MapUtility.createBoundsWithMinDiagonal(mSelfLocation, mLocationVehicle);
					int width = getResources().getDisplayMetrics().widthPixels;
					int height = getResources().getDisplayMetrics().heightPixels;
					// Padding is 40% of the shorter screen side. On a 1080×1920 screen that gives
					// 432 pixels on each edge.
					int padding = (int) (Math.min(width, height) * 0.4);
					mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding), new AMap.CancelableCallback() {
						
						@Override
						public void onFinish() {
							// When the two points are close, the bounds zoom in past 15. The
							// camera is then pulled back to zoom 15 around the centre of the
							// bounds.
							if (mAMap.getCameraPosition().zoom > 15) {
								LatLng center = MapUtility.getCenter(bounds);
								mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 15));
							}
						}
						
						@Override
						public void onCancel() {
						}
					});
					mCameraMoved = true;
				}
			}
			else {
				setSelfLocation(location, !mCameraMoved);
			}
		}
	}

	/**
	 * Group positions are the vehicle's position. They are ignored for other groups and for the
	 * keeper, whose own device already drives the car marker. They are queued while paused in the
	 * same way as own positions.
	 */
	@Override
	public void onGroupLocation(final String groupId, Location location) {
		
		MapUtility.gps2Gaode(getActivity(),location);
		
		if (!groupId.equalsIgnoreCase(SchoolBus.getGroupId(mJsonGroup)))
			return;
		if (mIsSelfOwner)
			return;
		
		if (this.isResumed())
			onResumeGroupLocation(groupId, location);
		else {
			if (mDoGroupLocationChangedOnResume != null) {
				mDoItOnResumeJobs.remove(mDoGroupLocationChangedOnResume);
			}
			mDoGroupLocationChangedOnResume = new LocationOnResume(location) {
				@Override
				public void doIt() {
					mDoGroupLocationChangedOnResume = null;
					onResumeGroupLocation(groupId, _location);
				}
			};
			addDoItOnResumeJob(mDoGroupLocationChangedOnResume);
		}
	}

	/**
	 * The first vehicle fix with the own position known frames both points. Otherwise the marker
	 * just moves, and the camera follows only on a first fix with no own position and no earlier
	 * camera move.
	 */
	public void onResumeGroupLocation(String groupId, Location location) {
		if (mLocationVehicle == null) {
			if (mSelfLocation == null) {
				setLocationVehicle(location, !mCameraMoved);
				setMarkVehicle();
			}
			else {
				setLocationVehicle(location, false);
				setMarkVehicle();
				
				final LatLngBounds bounds = MapUtility.createBoundsWithMinDiagonal(mSelfLocation, location);
				int w = getResources().getDisplayMetrics().widthPixels;
				int h = getResources().getDisplayMetrics().heightPixels;
				int padding = Math.min(w, h) / 3;
				padding = 120;
				// Frames both positions with 120 pixels of padding, then marks the camera as moved
				// so later fixes do not recentre it.
				mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding), new AMap.CancelableCallback() {
					
					@Override
					public void onFinish() {
						float zoom = mAMap.getCameraPosition().zoom;
					}
					
					@Override
					public void onCancel() {
					}
				});
				mCameraMoved = true;
			}
		}
		else {
			setLocationVehicle(location, false);
			setMarkVehicle();
		}
	}

	@Override
	public void onGroupVehicleOpen(String groupId, JSONObject event) {
	}

	/**
	 * Reacts only to the close of this event's group and event key. A trip that already shows its
	 * completed states gets no dialog. Either dialog button closes this screen.
	 */
	@Override
	public void onGroupVehicleClose(String groupId, JSONObject event) {
		if (groupId.equalsIgnoreCase(SchoolBus.getGroupId(mJsonGroup))) {
			final String eventKey = event.optString("eventkey");
			if (mEventKey != null && mEventKey.equalsIgnoreCase(eventKey)) {
				if (isVehicleCompleted())
					return;
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						ZDialogFragment frag = ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.event_vehicle_group_close, new ZDialogFragment.OnDialogButtonClickListener() {
							
							@Override
							public void doPositiveClick() {
								popSelfFragment();
							}
							
							@Override
							public void doNegativeClick() {
								popSelfFragment();
							}
						});
						frag.show(getFragmentManager(), ALERT_GROUP_VEHICLE_CLOSE);
					}
				});
			}
		}
	}
	
	/**
	 * Re-queries the event when a push of kind 0 names this baby and this event. The query waits
	 * until the fragment is resumed.
	 */
	@Override
	public void onPushMessageChanged(final int kind, final int babyId, final int topicIdOrEventId, int extra) {
		if (kind == 0 && babyId == mBabyId) {
			if (topicIdOrEventId == mEventInfo._eventId) {
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						queryEvent(topicIdOrEventId);
					}
				});
			}
		}
	}

	/**
	 * On success, reloads the stored event and puts it back into the arguments under "eventinfo",
	 * so a recreated fragment starts from the new data. It then parses the event again and
	 * redraws. On an error, nothing changes.
	 */
	private void queryEvent(final int eventId) {
		BabyEvent.queryEvent(eventId, new Network.OnOpResult() {
			@Override
			public void onOpResult(long lStartTime, String token, JSONObject ret, final int error) {
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						if (error == 0) {
							EventInformation einfo = BabyEvent.loadEventWithId(eventId);
							getArguments().putParcelable("eventinfo", einfo);
							mEventInfo = einfo;
							updateEventInfo();
							refreshUI();
						}
					}
				});
			}
		});
	}
    
    /**
     * Rows come from mArrayStates, newest first. getItem and getItemId are not used by this list.
     */
    private class StateAdapter extends BaseAdapter {

    	public final class ViewHolder {
    		LinearLayout backgroundLayer;
		    ImageView image;
        	TextView title;
        	TextView detail;
        }
		
		@Override
		public int getCount() {
			return mArrayStates.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses recycled rows through the ViewHolder kept in the tag. A state with index 1 gets
		 * its own background colour, and every other state gets the default list-item background.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.event_vehicle_state_item, null);
				holder = new ViewHolder();
				holder.backgroundLayer = (LinearLayout) convertView.findViewById(R.id.backgroundLayer);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.detail = (TextView) convertView.findViewById(R.id.detail);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject stateInfo = mArrayStates.get(position);
			int nState = stateInfo.optInt("index");
			if (nState == 1) {
				holder.backgroundLayer.setBackgroundColor(getResources().getColor(R.color.vehicle_state_1));
			}
			else {
				holder.backgroundLayer.setBackgroundResource(R.drawable.listitem_background);
			}
			holder.image.setImageResource(R.drawable.schoolbus_s);
			holder.title.setText(formatStateTitle(nState));
			GregorianCalendar gc = BabyEvent.parseDateTimeValue(stateInfo.optJSONObject("time"));
			holder.detail.setText(formatStateTime(gc));
			
			return convertView;
		}
    	
    }
    
    /**
     * Builds "type state" with only the type part coloured. An index outside 0 to 3 leaves just
     * the type. For index 2, mDirection picks between the pick-up and send-off text.
     */
    private CharSequence formatStateTitle(int index) {
		String typeDesc = getString(R.string.event_vehicle);
		String stateDesc = "";
		switch (index) {
		case 0:
			stateDesc = getString(R.string.event_vehicle_state_0);
			break;
		case 1:
			stateDesc = getString(R.string.event_vehicle_state_1);
			break;
		case 2:
			if (mDirection == 0)
				stateDesc = getString(R.string.event_vehicle_state_2_pick);
			else
				stateDesc = getString(R.string.event_vehicle_state_2_send);
			break;
		case 3:
			stateDesc = getString(R.string.event_vehicle_state_3);
			break;
		}

		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (TextUtils.isEmpty(stateDesc)) {
			sb.append(typeDesc);
		}
		else {
			sb.append(typeDesc + " " + stateDesc);
		}
		sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.event_color_vehicle)), 0, typeDesc.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		
		return sb;
    }
    
    /**
     * Uses the device's 12- or 24-hour time setting.
     */
    private String formatStateTime(GregorianCalendar dt) {
		java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(getActivity());
		return df.format(dt.getTime());
    }
    
    /**
     * Full-style date in the default locale, shown above the list.
     */
    private String formatInfoTime(GregorianCalendar dt) {
		java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL);
		return df.format(dt.getTime());
    }
    
    /**
     * Shows a delayed progress dialog, then handles the reply on resume. Codes 0 and 1080 let the
     * keeper start background group location if it is not running already. Code 1081 shows the
     * not-found layout with its own alert. Other codes show an alert with the code appended. Error
     * 404 shows the not-found layout without an alert, and any other error shows a failure alert.
     */
    private void checkQueryVehicle(final int communityId, final int vehicleId, final String groupId) {
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_QUERY_GROUP, false, 100);
		SchoolBus.queryBusVehicle(communityId, vehicleId, groupId, new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long lStartTime, String json, final int error) {
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_QUERY_GROUP);
						if (error == 0) {
							int code = Network.parseJSONObject(json).optInt("code");
							if (code == 0 || code == 1080) {
								if (mIsSelfOwner && !SchoolBus.getInstance().isGroupBackgroundLocationListening(groupId)) {
									SchoolBus.getInstance().startGroupBackgroundLocation(getActivity(), vehicleId, groupId);
								}
							}
							else if (code == 1081) {
								refreshUnFound();
								ZDialogFragment.showAlert(VehicleFragment.this, R.string.event_vehicle_query_group_err_1081, ALERT_QUERY_GROUP);
							}
							else {
								ZDialogFragment.showAlert(VehicleFragment.this, getString(R.string.error) + " " + code, ALERT_QUERY_GROUP);
							}
						}
						else if (error == 404) {
							refreshUnFound();
						}
						else {
							ZDialogFragment.showAlert(VehicleFragment.this, R.string.event_vehicle_query_group_failed, ALERT_QUERY_GROUP);
						}
					}
				});
			}
		});
    }

    /**
     * Repeats the layout choice from onViewCreated after the event has been reloaded, then tells
     * the adapter to redraw from the new mArrayStates.
     */
    private void refreshUI() {
    	if (this.isVehicleCompleted()) {
    		mMapView.setVisibility(View.GONE);
    		mCompleteContainer.setVisibility(View.VISIBLE);
    		mBtnGroup.setVisibility(View.GONE);
    		this.moveLayerStatesToCompleteContainer();
    		WidgetUtility.setListViewHeightBasedOnChildren(mListStates, mAdapter.getCount());
    		
    		if (!TextUtils.isEmpty(mGuardianSign)) {
    			mLayerSign.setVisibility(View.VISIBLE);
    			BabyUtility.displayPhotoImage(mGuardianSign, mSignPhoto);
    		}
    		else {
    			mLayerSign.setVisibility(View.GONE);
    		}
    	}
    	else if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
    	}
    	else if (mIsSelfInTeacher) {
    	}
    	else {
    		mBtnGroup.setVisibility(View.GONE);
    	}
    	if (!this.isVehicleCompleted()) {
    		WidgetUtility.setListViewHeightBasedOnChildren(mListStates, MAX_STATE_LIST_COUNT);
    	}
    	mAdapter.notifyDataSetChanged();
    }

    /**
     * Switches to the scroll layout like a completed trip, but leaves the signature layer as it
     * is.
     */
    private void refreshUnFound() {
    	mMapView.setVisibility(View.GONE);
    	mCompleteContainer.setVisibility(View.VISIBLE);
    	mBtnGroup.setVisibility(View.GONE);
    	this.moveLayerStatesToCompleteContainer();
    	WidgetUtility.setListViewHeightBasedOnChildren(mListStates, mAdapter.getCount());
    }
    
    /**
     * Opens the signature in the full-screen viewer, zooming from the thumbnail's rectangle.
     * Nothing happens until the image has loaded or while the viewer is open.
     */
    private void onClickSign() {
    	if (!mSignPhoto.isLoadingCompleted())
    		return;
    	
    	if (ChatMessageImageViewer.isShowing())
    		return;
    	
		// mutate() gives the viewer its own drawable state, so changes there do not affect other
		// users of the same image.
		Drawable drawable = mSignPhoto.getDrawable().mutate();
		String url = BabyUtility.formatPhotoUrl(mGuardianSign);
		File file = mSignPhoto.getCacheFile(url);
		// When a non-empty cache file exists for the URL, the bitmap is loaded synchronously, set
		// on the view, and its drawable is used instead.
		if (file != null && file.exists() && file.length() > 0) {
			Bitmap bm = mSignPhoto.getImageLoader().loadImageSync(url);
			mSignPhoto.setImageBitmap(bm);
			drawable = mSignPhoto.getDrawable().mutate();
		}
		FrameLayout frameLayout = this.getActionBarBaseActivity().getFrameLayout();
		
		// Filled in with the photo's position in the frame layout's coordinates, and used as the
		// start rectangle of the viewer.
		final float [] pt_in = {0, 0};
		ChatMessageImageViewer.descendantLocationToLocal(mSignPhoto, frameLayout, pt_in);
		ChatMessageImageViewer.showImageViewer(frameLayout, drawable, new RectF(pt_in[0], pt_in[1], pt_in[0]+mSignPhoto.getWidth(), pt_in[1]+mSignPhoto.getHeight()));
    }

    /**
     * Moves the states layer out of the vehicle layout into the scroll view and carries over its
     * margins. The scroll view then takes the remaining height through a zero height and weight 1.
     */
    private void moveLayerStatesToCompleteContainer() {
		ViewGroup.LayoutParams lpStates = mLayerStates.getLayoutParams();
		mLayerVehicle.removeView(mLayerStates);
		FrameLayout.LayoutParams lpContainer = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		if (lpStates instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) lpStates;
			lpContainer.leftMargin = lps.leftMargin;
			lpContainer.rightMargin = lps.rightMargin;
			lpContainer.topMargin = lps.topMargin;
			lpContainer.bottomMargin = lps.bottomMargin;
		}
		mCompleteContainer.removeAllViews();
		mCompleteContainer.addView(mLayerStates, lpContainer);
		
		ViewGroup.LayoutParams lpCompletedContainer = mCompleteContainer.getLayoutParams();
		if (lpCompletedContainer instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) lpCompletedContainer;
			lps.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lps.height = 0;
			lps.weight = 1;
			mCompleteContainer.setLayoutParams(lps);
		}
		
		mCompleteContainer.requestLayout();
    }
    
    /**
     * Opens the group chat for this trip in a reflect activity, with request code 1003.
     */
    private void onClickGroup() {
		BaseReflectActivity.ReflectData data = new BaseReflectActivity.ReflectData();
		data.args = GroupChatFragment.createArgument(mKeeperId, mDirection, mEventKey, mJsonVehicle, mJsonGroup);
		data.clz = GroupChatFragment.class;
		data.tag = data.clz.getName();

		BaseReflectActivity.startReflectActivityForResult(this, 1003, data);
    }
}
