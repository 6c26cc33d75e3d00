/*
 * Shows one school-bus trip event. While the trip runs, it shows a map with the vehicle and the
 * user moving live; once a state with index 2 or 3 exists, it shows the state list and an optional
 * guardian signature instead. updateEventInfo parses the event JSON in onCreate and again after a
 * push message makes queryEvent reload the event, and refreshUI then redraws from those fields.
 * Location fixes come from SchoolBus (this device) and GroupList (the group's reported position).
 * A fix that arrives while paused waits as an on-resume job, then moves a marker with a
 * handler-driven animation and moves the camera. The fragment arguments hold the camera position,
 * both locations and the camera-moved flag, so they survive pause, resume and view recreation.
 */
package com.velvivex.guardiancare.event;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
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

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.schoolbus.group.GroupChatFragment;
import com.velvivex.itofoogooglemap.MapUtility;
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
 * onViewCreated registers the push delegate, and onMapReady registers the GroupList and SchoolBus
 * delegates. onDestroyView removes all of them, but it removes the map delegates only when a map
 * was set up.
 */
public class VehicleFragment extends EventBaseFragment implements SchoolBus.ILocationDelegate, 
		GroupList.IGroupLocationDelegate, GroupList.IGroupVehicleDelegate, BabyPushMessage.ToddlerCarePushDelegate, OnMapReadyCallback {
	/**
	 * TAG_QUERY_GROUP tags the progress dialog of the vehicle query. The two ALERT_ constants tag
	 * the query error alerts and the group-closed alert.
	 */
	private static final String 		TAG_QUERY_GROUP		= "tag_query_group";
	private static final String ALERT_QUERY_GROUP		= "alert_query_group";
	private static final String ALERT_GROUP_VEHICLE_CLOSE	= "alert_group_vehicle_close";
	
	/**
	 * The keys below store state in the fragment's arguments bundle rather than in the
	 * saved-instance bundle, so onCreate and onResume can read it back.
	 */
	private static final String ARG_KEY_LOCATION_SELF = "arg_key_location_self";
	private static final String ARG_KEY_LOCATION_VEHICLE = "arg_key_location_vehicle";
	private static final String ARG_KEY_CAMERA_MOVED = "arg_key_camera_moved";
	private static final String ARG_KEY_CAMERA_POSITION = "arg_key_camera_position";
	MapView mMapView;
	GoogleMap mGoogleMap;
	/**
	 * This holds the pending group-location job while the fragment is not resumed. Only the newest
	 * one is kept, because a newer fix removes the older job.
	 */
	protected LocationOnResume mDoGroupLocationChangedOnResume;
	/**
	 * This holds the pending own-location job, replaced the same way as the group job above.
	 */
	private BaseFragment.DoItOnResume mDoLocationChangedOnResume;
	Marker mMarkerSelf;
	Marker mMarkerVehicle;
	/**
	 * While this is false, moveMapCamera jumps to zoom 15; once it is true, later moves pan
	 * without changing zoom. It is saved with the arguments.
	 */
	boolean mCameraMoved;
	/**
	 * This is true only after the location permission was granted here. onDestroyView uses it to
	 * decide whether to stop the location service this fragment started.
	 */
	boolean mPermissionGranted;


	LinearLayout mLayerVehicle;
	WebImageView mBusIcon;
	TextView mBusName;
	WebImageView mTeacherIcon;
	TextView mTeacherName;
	LinearLayout mLayerStates;
	/**
	 * The map hands this listener over through the custom LocationSource; it is non-null between
	 * activate and deactivate. Fixes passed to it drive the map's own my-location dot.
	 */
	private LocationSource.OnLocationChangedListener mOnLocationChangedListener;
	// event info
	private int mKeeperId;

	// 0:pick, other:send
	private int mDirection;
	
	private String mIconOfBus;
	private String mNameOfBus;

	private String mIconOfTeacher;
	private String mNameOfTeacher;
	private String mAccountOfTeacher;
	/**
	 * This is set when the current user id appears among the vehicle's teachers. Outside the
	 * GuardianCare app it decides whether the group button stays visible.
	 */
	private boolean mIsSelfInTeacher;

	/**
	 * This is true when the current user is the event's keeper. Then this device's own position is
	 * treated as the vehicle position, and group positions are ignored.
	 */
	private boolean mIsSelfOwner;
	private String mEventKey;
	ListView mListStates;
	View mLayerSign;
	WebImageView mSignPhoto;
	ScrollView mCompleteContainer;
	private String mGuardianSign;
	Button mBtnGroup;
	Location mSelfLocation;
	Location mLocationVehicle;
	/**
	 * The states are sorted newest first by their time field, and StateAdapter reads them in that
	 * order.
	 */
	private ArrayList<JSONObject> mArrayStates;
	/**
	 * This handler identifies the one marker animation allowed to run. Setting it to a new handler
	 * or to null makes any older animation stop at its next frame.
	 */
	Handler mAnimateMarkerHandler;
	private JSONObject mJsonVehicle;
	private JSONObject mJsonGroup;
	StateAdapter mAdapter;
	TextView mTvTime;
	/**
	 * While the trip is still running, the state list is sized to show this many rows.
	 */
	private static final int MAX_STATE_LIST_COUNT = 3;

	
	/**
	 * This method copies the fields it needs out of mEventInfo._event. onCreate must call it
	 * before reading mJsonVehicle or mKeeperId, and queryEvent calls it again after a reload.
	 * Missing fields fall back to the org.json defaults, 0 or "", so mEventKey is "" rather than
	 * null when the key is absent.
	 */
	private void updateEventInfo() {
		// event info
		mKeeperId = mEventInfo._event.optInt("keeperid");
		
		// 0:pick, other:send
		mDirection = mEventInfo._event.optInt("direction");
		mEventKey = mEventInfo._event.optString("key");
		
		mJsonVehicle = mEventInfo._event.optJSONObject("vehicle");
		mJsonGroup = mEventInfo._event.optJSONObject("group");
		
		JSONArray states = mEventInfo._event.optJSONArray("states");
		// The list is rebuilt on every call, so a reloaded event replaces the old states instead
		// of adding to them. Null entries in the array are skipped.
		mArrayStates = new ArrayList<JSONObject>();
		if(states != null && states.length() > 0) {
			int count = states.length();
			for(int i = 0; i < count; i++) {
				JSONObject state = states.optJSONObject(i);
				if(state != null) {
					mArrayStates.add(state);
				}
			}
			
			// The comparator compares d2 with d1, so the list ends in descending time order. For
			// example, states at 08:00 and 08:30 end up with the 08:30 row at the top.
			Collections.sort(mArrayStates, new Comparator<JSONObject>() {

				@Override
				public int compare(JSONObject state1, JSONObject state2) {
					GregorianCalendar d1 = BabyEvent.parseDateTimeValue(state1.optJSONObject("time"));
					GregorianCalendar d2 = BabyEvent.parseDateTimeValue(state2.optJSONObject("time"));
					return d2.compareTo(d1);
				}
			});
		}
		
		mGuardianSign = mEventInfo._event.optString("guardiansign");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		updateEventInfo();

		// These calls derive the bus icon and name from the vehicle JSON that updateEventInfo just
		// parsed.
		mIconOfBus = SchoolBus.getVehicleLogo(mJsonVehicle);
		mNameOfBus = SchoolBus.getVehicleName(mJsonVehicle);
		
		String icon = null;
		String name = null;
		String account = null;
		int keeperId = mKeeperId;
		int userId = Network.getInstance().getUserId();
		JSONArray teachers = SchoolBus.getVehicleTeachers(mJsonVehicle);
		// The loop looks for the keeper among the vehicle's teachers to get the icon, name and
		// account shown in the header. If several entries match, the last one wins. If none match,
		// all three values stay null.
		if(teachers != null) {
			for(int i = 0; i < teachers.length(); i++) {
				JSONObject teacher = teachers.optJSONObject(i);
				int id = teacher.optInt("user");
				if(id == keeperId) {
					icon = teacher.optString("logo");
					name = teacher.optString("nickname");
					account = teacher.optString("account");
				}
				
				// This check runs for every teacher, apart from the keeper match, so the current
				// user is flagged as a teacher even when they are not the keeper.
				if(id == userId) {
					mIsSelfInTeacher = true;
				}
			}
		}

		mIconOfTeacher = icon;
		mNameOfTeacher = name;
		mAccountOfTeacher = account;
		mIsSelfOwner = keeperId == Network.getInstance().getUserId();
		// These values come back from the arguments written in onSaveInstanceState. On a first
		// creation the locations are null and the flag is false.
		mSelfLocation = getArguments().getParcelable(ARG_KEY_LOCATION_SELF);
		mLocationVehicle = getArguments().getParcelable(ARG_KEY_LOCATION_VEHICLE);
		mCameraMoved = getArguments().getBoolean(ARG_KEY_CAMERA_MOVED);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The maps library is initialized here so that marker icon and camera factories are usable
		// before the map is ready.
		MapsInitializer.initialize(activity);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.event_vehicle_fragment, null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.restoreBarRight();
		this.mLayerVehicle = (LinearLayout) view.findViewById(R.id.layerVehicle);
		mBusIcon = (WebImageView) view.findViewById(R.id.bus_icon);
		mBusName = (TextView) view.findViewById(R.id.bus_name);
		mTeacherIcon = (WebImageView) view.findViewById(R.id.teacher_icon);
		mTeacherName = (TextView) view.findViewById(R.id.teacher_name);
		// The header is filled before the Play services check below, so bus and teacher details
		// still appear when no map can be shown.
		mBusIcon.setImageURL(BabyUtility.formatPhotoUrl(mIconOfBus), R.drawable.schoolbus, R.drawable.schoolbus);
		mBusName.setText(mNameOfBus);
		mTeacherIcon.setRound(true);
		BabyUtility.displayToddlerLogoView(mIconOfTeacher, mTeacherIcon);
		mTeacherName.setText(SchoolBus.formatTeacherShowName(getActivity(), mAccountOfTeacher, mNameOfTeacher));

		mMapView = (MapView) view.findViewById(R.id.mapView);
		// MapView needs onCreate before any other lifecycle call, which is why the start, resume,
		// pause and stop handlers only forward to it once it exists.
		mMapView.onCreate(savedInstanceState);

		mLayerStates = (LinearLayout) view.findViewById(R.id.layerStates);
		mBtnGroup = (Button) view.findViewById(R.id.group_notify);
		mBtnGroup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onClickGroup();
			}
		});
        
        mTvTime = (TextView) view.findViewById(R.id.time);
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

		// Without Play services the method returns here, so no map callback is requested and the
		// push delegate is never registered.
		if(!isServiceAvailable()) {
			return;
		}
		
		// The map is requested even for a completed trip, but onMapReady then returns at once
		// without setting anything up.
		mMapView.getMapAsync(this);
		// A completed trip hides the map and the group button and moves the state list into the
		// scrolling container. The list is sized to all rows, and the signature is shown only when
		// a signature value exists.
		if(isVehicleCompleted()) {
			mMapView.setVisibility(View.GONE);
			mCompleteContainer.setVisibility(View.VISIBLE);
			mBtnGroup.setVisibility(View.GONE);
			moveLayerStatesToCompleteContainer();

			WidgetUtility.setListViewHeightBasedOnChildren(mListStates, mAdapter.getCount());
			if(!TextUtils.isEmpty(mGuardianSign)) {
				mLayerSign.setVisibility(View.VISIBLE);
				BabyUtility.displayPhotoImage(mGuardianSign, mSignPhoto);
			} else {
				mLayerSign.setVisibility(View.GONE);
			}
		} else {
			// Outside the GuardianCare app, only a user listed as a teacher keeps the group
			// button.
			if(!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
				if(!mIsSelfInTeacher) {
					mBtnGroup.setVisibility(View.GONE);
				}
			}
			
			WidgetUtility.setListViewHeightBasedOnChildren(mListStates, MAX_STATE_LIST_COUNT);
			// For a running trip, the server is asked about the vehicle and group. The result may
			// start background location sharing for the keeper or switch the screen to the
			// not-found layout.
			checkQueryVehicle(mEventInfo._communityId, SchoolBus.getVehicleId(mJsonVehicle), SchoolBus.getGroupId(mJsonGroup));
		}

		BabyPushMessage.sIntance.addDelegate(this);
	}

	/**
	 * This returns true only for ConnectionResult.SUCCESS. Otherwise it shows the Play services
	 * error dialog, when one exists, and finishes the activity when that dialog is dismissed. It
	 * returns false whether or not a dialog was shown.
	 */
	private boolean isServiceAvailable() {
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActionBarBaseActivity());
		if(errorCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			Dialog dlg = GooglePlayServicesUtil.getErrorDialog(new ConnectionResult(errorCode, null).getErrorCode(), getActionBarBaseActivity(), 0);
			if (dlg != null) {
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						getActionBarBaseActivity().finish();
					}
				});
				dlg.show();
			}
			return false;
		}
	}
	
	/**
	 * For a completed trip this returns before mGoogleMap is set. That leaves the field null, so
	 * onDestroyView skips the delegate and marker cleanup, which were never registered here.
	 */
	@Override
	public void onMapReady(GoogleMap arg0) {
		if(isVehicleCompleted()) return;
		
		// mGoogleMap is assigned only here. The marker and camera methods dereference it without a
		// check, so they rely on this having run first.
		mGoogleMap = arg0;
		initGoogleMap();
		
		GroupList.sInstance.addDelegate(VehicleFragment.this);
		SchoolBus.getInstance().addDelegate(VehicleFragment.this);
		// The location service starts, and the my-location layer turns on, only after the
		// permission is granted. A denial leaves the map usable without the user's own position.
		requestLocationPermission(new PermissionUtility.IPermissionCallback2() {
			
			@Override
			public void onGranted() {
				mPermissionGranted = true;
				mGoogleMap.setMyLocationEnabled(true);
				SchoolBus.getInstance().startLocationService(getActivity());
			}

			@Override
			public void onDenied() {
				mPermissionGranted = false;
			}
		});
		
		// This sets the first camera position. With no fix yet, the camera goes to the default
		// location. For the keeper, the fix becomes the vehicle position and marker. For anyone
		// else, the fix becomes the user's own position and is also handed to the my-location dot
		// when the map has activated the location source.
		Location location = SchoolBus.getInstance().getCurrentLocation();
		if(location == null) {
			Location defaultLocation = SchoolBus.getDefaultLocation();
			moveMapCamera(defaultLocation.getLatitude(), defaultLocation.getLongitude());
		} else {
			if(mIsSelfOwner) {
				setLocationVehicle(location, true);
				setMarkVehicle();
			} else {
				setSelfLocation(location, true);
				if(mOnLocationChangedListener != null) {
					mOnLocationChangedListener.onLocationChanged(location);
				}
			}
		}
	}	
	
	/**
	 * This configures map type and gestures, and installs a LocationSource whose listener the
	 * fragment feeds itself.
	 */
	private void initGoogleMap() {
		GoogleMap googleMap = mGoogleMap;
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMap.setBuildingsEnabled(true);
		googleMap.setIndoorEnabled(true);
		// Because this location source is custom, the blue dot moves only when
		// onResumeLocationChanged or onMapReady passes a fix to the stored listener.
		googleMap.setLocationSource(new LocationSource() {

			@Override
			public void activate(LocationSource.OnLocationChangedListener listener) {
				mOnLocationChangedListener = listener;
			}

			@Override
			public void deactivate() {
				mOnLocationChangedListener = null;
			}
		});
		UiSettings settings = googleMap.getUiSettings();
		settings.setAllGesturesEnabled(true);
		settings.setCompassEnabled(true);
		settings.setMyLocationButtonEnabled(true);
		settings.setZoomControlsEnabled(true);
	}
	
	@Override
	public void onDestroyView() {
		// The signature image viewer is closed here so it does not outlive the view it was opened
		// from.
		ChatMessageImageViewer.hideImageViewer(false);
		BabyPushMessage.sIntance.delDelegate(this);
		if(mGoogleMap != null) {
			// The location service is stopped only if this fragment started it through the
			// permission grant.
			if(mPermissionGranted) {
				SchoolBus.getInstance().stopLocationService(getActivity());
			}
			SchoolBus.getInstance().delDelegate(VehicleFragment.this);
			GroupList.sInstance.delDelegate(VehicleFragment.this);
			// clear() removes every marker from the map. Both references are reset so that a
			// recreated view builds fresh markers instead of moving removed ones.
			if (mMarkerVehicle != null) {
				mGoogleMap.clear();
				mMarkerVehicle = null;
			}
			if (mMarkerSelf != null) {
				mGoogleMap.clear();
				mMarkerSelf = null;
			}
		}
		super.onDestroyView();
	}

	/*
	 * Activity life Cycle
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if(mMapView != null) {
			mMapView.onResume();
			if(mGoogleMap != null) {
				// This restores the camera that onPause saved, so returning to the screen keeps
				// the user's pan and zoom.
				CameraPosition position = getArguments().getParcelable(ARG_KEY_CAMERA_POSITION);
				if (position != null) {
					mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
				}
			}
		}

		// The location listener is re-checked only when the service is already running and
		// location access is still allowed.
		if (SchoolBus.getInstance().isLocationServiceRunning()) {
			if (PermissionUtility.canAccessLocation(getActivity())) {
				SchoolBus.getInstance().checkLocationListener(getActivity());
			}
		}
		// The screen stays on while this fragment is resumed; onPause clears the flag again.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onPause() {
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(mMapView != null) {
			// Setting the handler to null stops any running marker animation at its next frame.
			mAnimateMarkerHandler = null;
			if(mGoogleMap != null) {
				mGoogleMap.stopAnimation();
				CameraPosition position = mGoogleMap.getCameraPosition();
				if (position != null) {
					// The camera position is stored in the arguments for onResume to restore.
					getArguments().putParcelable(ARG_KEY_CAMERA_POSITION, position);
				}
			}
			mMapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		if(mMapView != null) {
			mMapView.onStart();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(mMapView != null) {
			mMapView.onStop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mMapView != null) {
			mMapView.onDestroy();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if(mMapView != null) {
			mMapView.onLowMemory();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if(mMapView != null) {
			mMapView.onSaveInstanceState(savedInstanceState);
		}

		// The last known positions and the camera flag go into the arguments, where onCreate reads
		// them back after recreation.
		if(mSelfLocation != null) {
			getArguments().putParcelable(ARG_KEY_LOCATION_SELF, mSelfLocation);
		}
		
		if(mLocationVehicle != null) {
			getArguments().putParcelable(ARG_KEY_LOCATION_VEHICLE, mLocationVehicle);
		}
		
		getArguments().putBoolean(ARG_KEY_CAMERA_MOVED, mCameraMoved);
	}

	/**
	 * The first call creates the car marker. Later calls animate the marker to mLocationVehicle
	 * unless both coordinates moved by less than 0.00002 degrees, which is about 2 m of latitude.
	 * For example, a move from 22.30000 to 22.30001 is 0.00001 degrees, so no animation runs and
	 * any running animation is stopped.
	 */
	private void setMarkVehicle() {
		if(mLocationVehicle == null) return;
		if(mMarkerVehicle == null) {
			MarkerOptions options = new MarkerOptions();
			options.draggable(false);
			options.position(new LatLng(mLocationVehicle.getLatitude(), mLocationVehicle.getLongitude())).
				icon(BitmapDescriptorFactory.fromResource(R.drawable.car));
			mMarkerVehicle = mGoogleMap.addMarker(options);
		} else {
			boolean needAnimate = true;
			LatLng position = mMarkerVehicle.getPosition();
			if (position != null) {
				double deltaLat = position.latitude - mLocationVehicle.getLatitude();
				double deltaLng = position.longitude - mLocationVehicle.getLongitude();
				if (Math.abs(deltaLat) < 0.00002f && Math.abs(deltaLng) < 0.00002f) {
					needAnimate = false;
					mAnimateMarkerHandler = null;
				}
			}
			if (needAnimate) {
				animateMarker(mMarkerVehicle, new LatLng(mLocationVehicle.getLatitude(), mLocationVehicle.getLongitude()), false);
			}
		}
	}
	
	/**
	 * The caller's Location is copied into this fragment's own object, so later changes to the
	 * caller's object do not move the vehicle. When moveCamera is true, the camera follows the
	 * vehicle and is marked as moved, so the next moves pan instead of jumping.
	 */
	private void setLocationVehicle(Location newLocation, boolean moveCamera) {
		if(mLocationVehicle == null) {
			mLocationVehicle = new Location(newLocation);
		} else {
			mLocationVehicle.set(newLocation);
		}
		
		double mLatLngLat = newLocation.getLatitude();
		double mLatLngLog = newLocation.getLongitude();
		
		if (moveCamera) {
			moveMapCamera(mLatLngLat, mLatLngLog);
			mCameraMoved = true;
		}
	}
	
	/**
	 * This works the same way as setMarkVehicle, but for the user's own position with the
	 * gps_point icon and the same 0.00002-degree threshold.
	 */
	private void setMarkSelf() {
		if(mSelfLocation == null) return;
		if(mMarkerSelf == null) {
			MarkerOptions options = new MarkerOptions();
			options.draggable(false);
			options.position(new LatLng(mSelfLocation.getLatitude(), mSelfLocation.getLongitude())).
			icon(BitmapDescriptorFactory.fromResource(R.drawable.gps_point));
			mMarkerSelf = mGoogleMap.addMarker(options);
		} else {
			boolean needAnimate = true;
			LatLng position = mMarkerSelf.getPosition();
			if (position != null) {
				double deltaLat = position.latitude - mSelfLocation.getLatitude();
				double deltaLng = position.longitude - mSelfLocation.getLongitude();
				if (Math.abs(deltaLat) < 0.00002f && Math.abs(deltaLng) < 0.00002f) {
					needAnimate = false;
					mAnimateMarkerHandler = null;
				}
			}
			if (needAnimate) {
				animateMarker(mMarkerSelf, new LatLng(mSelfLocation.getLatitude(), mSelfLocation.getLongitude()), false);
			}
		}
	}
	
	/**
	 * This copies the fix into mSelfLocation and optionally moves the camera, just as
	 * setLocationVehicle does for the vehicle.
	 */
	private void setSelfLocation(Location newLocation, boolean moveCamera) {
		if(mSelfLocation == null) {
			mSelfLocation = new Location(newLocation);
		} else {
			mSelfLocation.set(newLocation);
		}
		
		double mLatLngLat = newLocation.getLatitude();
		double mLatLngLog = newLocation.getLongitude();
		
		if (moveCamera) {
			moveMapCamera(mLatLngLat, mLatLngLog);
			mCameraMoved = true;
		}
	}

	/**
	 * Before the camera has moved, this jumps to the point at zoom 15. Afterwards it only pans and
	 * keeps the user's zoom. Callers set mCameraMoved after calling this, so the first call is
	 * always the jump.
	 */
	private void moveMapCamera(double lat, double lng) {
		final GoogleMap googleMap = mGoogleMap;
		final LatLng center = new LatLng(lat, lng);
		if(!mCameraMoved) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 15));
		} else {
			googleMap.animateCamera(CameraUpdateFactory.newLatLng(center));
		}
	}

	/**
	 * The marker moves linearly from its current position to toPosition over 500 ms, with a frame
	 * every 33 ms, which is about 15 frames. At 250 ms, t is 0.5, so the marker sits halfway
	 * between the two positions. The start position is passed through the screen projection, so it
	 * matches where the marker is drawn.
	 */
	public void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		Projection proj = mGoogleMap.getProjection();
		Point startPoint = proj.toScreenLocation(marker.getPosition());
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		final long duration = 500;

		final Interpolator interpolator = new LinearInterpolator();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// a newer animation or a pause replaces the handler and stops this one
				if (handler != mAnimateMarkerHandler) {
					return;
				}
				long elapsed = SystemClock.uptimeMillis() - start;
				float t = interpolator.getInterpolation((float) elapsed / duration);
				double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
				double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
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
		// The handler is assigned after post(), but the posted runnable runs later on the same
		// looper. So it already sees this assignment when it first checks the handler.
		mAnimateMarkerHandler = handler;
	}

	/**
	 * A trip counts as completed as soon as any state has index 2 or 3. Indexes 0, 1 and any
	 * others do not count. This reads the raw event JSON rather than mArrayStates, and it returns
	 * false when there is no event or no states.
	 */
	private boolean isVehicleCompleted() {
		if(mEventInfo != null) {
			JSONArray states = Network.parseJSONArrayValue(mEventInfo._event, "states");
			if(states != null) {
				int count = states.length();
				for(int i = 0; i < count; i++) {
					JSONObject state = states.optJSONObject(i);
					if(state != null) {
						int index = state.optInt("index");
						switch(index) {
						case 0:
							break;
						case 1:
							break;
						case 2:
						case 3:
							return true;
						}
					}
				}		
			}
		}

		return false;
	}
	
	@Override
	public void onLocationChanged(Location newLocation) {
		// While the fragment is not resumed, only the newest fix is kept. An older pending job is
		// removed before the new one is queued, and the job clears its own reference before
		// applying the fix.
		if(isResumed()) {
			onResumeLocationChanged(newLocation);
		} else {
			if(mDoLocationChangedOnResume != null) {
				mDoItOnResumeJobs.remove(mDoLocationChangedOnResume);
			}
			mDoLocationChangedOnResume = new LocationOnResume(newLocation) {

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
	 * Each fix first goes to the my-location dot. For the keeper, it becomes the vehicle position
	 * and the camera follows it. For anyone else, only the first fix can move the camera: it
	 * centers on the user, or it frames both the user and the vehicle when the vehicle position is
	 * already known.
	 */
	public void onResumeLocationChanged(Location newLocation) {
		if(mOnLocationChangedListener != null) {
			mOnLocationChangedListener.onLocationChanged(newLocation);
		}
		if(mIsSelfOwner) {
			setLocationVehicle(newLocation, true);
			setMarkVehicle();
		} else {
			if(mSelfLocation == null) {
				if(mLocationVehicle == null) {
					setSelfLocation(newLocation, mCameraMoved ? false : true);
				} else {
					setSelfLocation(newLocation, false);
					// The bounds span the new self point and the known vehicle point, with the
					// helper's minimum diagonal for points that are very close.
					final LatLngBounds area = MapUtility.createBoundsWithMinDiagonal(mSelfLocation, mLocationVehicle);
					int screenWidth = getResources().getDisplayMetrics().widthPixels;
					int screenHeight = getResources().getDisplayMetrics().heightPixels;
					// The padding is 40 percent of the shorter screen side and applies to every
					// edge. On a 1080x1920 screen it is 432 px, which leaves a 216 px wide area in
					// which the two points are fitted.
					int padding = (int) (Math.min(screenWidth, screenHeight) * 0.4);
					CameraUpdate areaCameraUpdate = CameraUpdateFactory.newLatLngBounds(area, screenWidth, screenHeight, padding);
					mGoogleMap.animateCamera(areaCameraUpdate, new GoogleMap.CancelableCallback() {

						@Override
						public void onFinish() {
						    CameraPosition position = mGoogleMap.getCameraPosition();
						    // After the fit, the zoom is capped at 15 so that two very close
						    // points do not leave the camera zoomed in too far.
						    if(position.zoom > 15) {
						    	mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(area.getCenter(), 15));
						    }
						}

						@Override
						public void onCancel() {

						}
					});
					mCameraMoved = true;
				}
			} else {
				// Once the user position is known, later fixes update the stored position without
				// moving the camera, because mCameraMoved is already true by then.
				setSelfLocation(newLocation, mCameraMoved ? false : true);
			}
		}
	}
	
	/**
	 * Positions for other groups are ignored. The keeper also ignores group positions, because the
	 * keeper's own device supplies the vehicle position. A position that arrives while paused
	 * replaces any pending one, as in onLocationChanged.
	 */
	@Override
	public void onGroupLocation(final String groupId, final Location groupLocation) {
		// verify group
		if(groupId.equalsIgnoreCase(SchoolBus.getGroupId(mJsonGroup))) {
			// when owner is in charge, return
			if(mIsSelfOwner) {
				return;
			}
			
			if(isResumed()) {
				onResumeGroupLocation(groupId, groupLocation);
			} else {
				if(mDoGroupLocationChangedOnResume != null) {
					mDoItOnResumeJobs.remove(mDoGroupLocationChangedOnResume);
				}
				mDoGroupLocationChangedOnResume = new LocationOnResume(groupLocation) {

					@Override
					public void doIt() {
						mDoGroupLocationChangedOnResume = null;
						onResumeGroupLocation(groupId, _location);
					}
					
				};
				addDoItOnResumeJob(mDoGroupLocationChangedOnResume);
			}
		}
	}
	
	/**
	 * The first group position centers on the vehicle, or frames it together with the user when
	 * the user position is known, using the same padding and zoom cap as onResumeLocationChanged.
	 * Later positions only move the vehicle marker.
	 */
	public void onResumeGroupLocation(final String groupId, final Location groupLocation) {
		if(mLocationVehicle == null) {
			if(mSelfLocation == null) {
				setLocationVehicle(groupLocation, mCameraMoved ? false : true);
				setMarkVehicle();
			} else {
				setLocationVehicle(groupLocation, false);
				setMarkVehicle();
				final LatLngBounds area = MapUtility.createBoundsWithMinDiagonal(mSelfLocation, groupLocation);
				int screenWidth = getResources().getDisplayMetrics().widthPixels;
				int screenHeight = getResources().getDisplayMetrics().heightPixels;
				int padding = (int) (Math.min(screenWidth, screenHeight) * 0.4);
				CameraUpdate areaCameraUpdate = CameraUpdateFactory.newLatLngBounds(area, screenWidth, screenHeight, padding);
				mGoogleMap.animateCamera(areaCameraUpdate, new GoogleMap.CancelableCallback() {

					@Override
					public void onFinish() {
					    CameraPosition position = mGoogleMap.getCameraPosition();
					    if(position.zoom > 15) {
					    	mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(area.getCenter(), 15));
					    }
					}
					
					@Override
					public void onCancel() {
						
					}
				});
				mCameraMoved = true;
			}
		} else {
			setLocationVehicle(groupLocation, false);
			setMarkVehicle();
		}
	}
	
	/**
	 * The alert appears only for this fragment's group and event key, and only while the trip is
	 * not completed. Either button pops the fragment. runOnResume defers showing the alert until
	 * the fragment is resumed.
	 */
	@Override
	public void onGroupVehicleClose(final String groupId, final JSONObject vehicle) {
		// verify group
		if(groupId.equalsIgnoreCase(SchoolBus.getGroupId(mJsonGroup))) {
			// optString returns "" when the event key is missing, so such a message never matches
			// a non-empty mEventKey.
			final String eventKey = vehicle.optString("eventkey");
			if(mEventKey != null && mEventKey.equalsIgnoreCase(eventKey)) {
				if(!isVehicleCompleted()) {
					runOnResume(new BaseFragment.DoItOnResume() {

						@Override
						public void doIt() {
							ZDialogFragment.ZAlertDialogFragment dlg = ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.event_vehicle_group_close, new ZDialogFragment.OnDialogButtonClickListener() {

								@Override
								public void doPositiveClick() {
									popSelfFragment();
								}

								@Override
								public void doNegativeClick() {
									popSelfFragment();
								}
								
							});
							dlg.show(getFragmentManager(), ALERT_GROUP_VEHICLE_CLOSE);
						}
					});
				}
			}
		}
	}

	@Override
	public void onGroupVehicleOpen(String groupId, JSONObject vehicle) {
	}
	
	/**
	 * Only messages with reqType 0 for this baby and this event trigger a reload of the event.
	 */
	@Override
	public void onPushMessageChanged(int reqType, int babyId, final int eventId, int action) {
		if(reqType == 0) {
			if(babyId == this.mBabyId && eventId == mEventInfo._eventId) {
				runOnResume(new BaseFragment.DoItOnResume() {

					@Override
					public void doIt() {
						queryEvent(eventId);
					}
				});
			}
		}
	}

	/**
	 * On success the event is reloaded from BabyEvent's store and written under "eventinfo" in the
	 * arguments. The fields are then re-parsed and the UI is rebuilt. A non-zero error leaves the
	 * screen unchanged.
	 */
	private void queryEvent(final int eventId) {
		BabyEvent.queryEvent(eventId, new Network.OnOpResult() {

			@Override
			public void onOpResult(long reqId, String reqType, JSONObject result, final int error) {
				runOnResume(new BaseFragment.DoItOnResume() {

					@Override
					public void doIt() {
						if(error == 0) {
							EventInformation info = BabyEvent.loadEventWithId(eventId);
							getArguments().putParcelable("eventinfo", info);
							mEventInfo = info;
							updateEventInfo();
							refreshUI();
						}
					}
				});
			}
			
		});
	}

	/**
	 * The adapter renders mArrayStates in its sorted order. getItem returns null and every id is
	 * 0, so rows are identified only by their position.
	 */
	private class StateAdapter extends BaseAdapter {
		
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
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StateAdapter.ViewHolder holder;
			// A recycled row reuses the holder in its tag, so the views are looked up only when
			// the row is first inflated.
			if(convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.event_vehicle_state_item, null);
				holder = new ViewHolder();
				holder.backgroundLayer = (LinearLayout) convertView.findViewById(R.id.backgroundLayer);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.detail = (TextView) convertView.findViewById(R.id.detail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject state = mArrayStates.get(position);
			int index = state.optInt("index");
			// A state with index 1 gets a solid color. Every other state resets to the default
			// background, which also matters when a recycled row previously showed index 1.
			if(index == 1) {
				holder.backgroundLayer.setBackgroundColor(getResources().getColor(R.color.vehicle_state_1));
			} else {
				holder.backgroundLayer.setBackgroundResource(R.drawable.listitem_background);
			}
			holder.image.setImageResource(R.drawable.schoolbus_s);
			holder.title.setText(formatStateTitle(index));
			holder.detail.setText(formatStateTime(BabyEvent.parseDateTimeValue(state.optJSONObject("time"))));
			return convertView;
		}
		
		public final class ViewHolder{
			LinearLayout backgroundLayer;
			ImageView image;
			TextView title;
			TextView detail;
		}
		
	}
	
	/**
	 * The title is the event prefix, then a space and the state text, with only the prefix
	 * characters colored. For example, index 2 with direction 0 gives the prefix followed by the
	 * pick text. An index outside 0 to 3 leaves the title empty, so only the prefix is shown.
	 */
	private CharSequence formatStateTitle(int state) {
		String prefix = getString(R.string.event_vehicle);
		String title = "";
		switch(state) {
		case 0:
			title = getString(R.string.event_vehicle_state_0);
			break;
		case 1:
			title = getString(R.string.event_vehicle_state_1);
			break;
		case 2:
			if(mDirection == 0) {
				title = getString(R.string.event_vehicle_state_2_pick);
			} else {
				title = getString(R.string.event_vehicle_state_2_send);
			}
			break;
		case 3:
			title = getString(R.string.event_vehicle_state_3);
			break;
		}
		SpannableStringBuilder infoString = new SpannableStringBuilder();
		if(TextUtils.isEmpty(title)) {
			infoString.append(prefix);
		} else {
			infoString.append(prefix + " " + title);
		}
		infoString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.event_color_vehicle)), 0, prefix.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return infoString;
	}
	
	/**
	 * The time is formatted with the device's 12 or 24 hour setting.
	 */
	private String formatStateTime(GregorianCalendar date) {
		return DateFormat.getTimeFormat(getActivity()).format(date.getTime());
	}
	
	/**
	 * The event date is formatted as a full date in the default locale.
	 */
	private String formatInfoTime(GregorianCalendar date) {
		return java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(date.getTime());
	}
	
	/**
	 * The progress dialog appears only if the query takes longer than 100 ms, and it is hidden as
	 * soon as the result arrives. Codes 0 and 1080 let the keeper start background group location
	 * once per group. Code 1081 switches to the not-found layout and shows an alert. HTTP 404, or
	 * 401 with a body code of 404, switches to the not-found layout without an alert. Everything
	 * else shows a failure alert.
	 */
	private void checkQueryVehicle(int communityId, final int vehicleId, final String groupId) {
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_QUERY_GROUP, false, 100);
		SchoolBus.queryBusVehicle(communityId, vehicleId, groupId, new Network.OnJsonResult() {
			
			@Override
			public void onJsonResult(long reqId, final String result, final int error) {
				runOnResume(new BaseFragment.DoItOnResume() {

					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_QUERY_GROUP);
						if(error == 0) {
							JSONObject json = Network.parseJSONObject(result);
							int code = json.optInt("code");
							switch(code) {
							case 0:
							case 1080:
								if(mIsSelfOwner && !SchoolBus.getInstance().isGroupBackgroundLocationListening(groupId)) {
									SchoolBus.getInstance().startGroupBackgroundLocation(
											getActivity(), vehicleId, groupId);
								}
								break;
							case 1081:
								refreshUnFound();
								ZDialogFragment.showAlert(VehicleFragment.this, R.string.event_vehicle_query_group_err_1081, ALERT_QUERY_GROUP);
								break;
							default:
								ZDialogFragment.showAlert(VehicleFragment.this, getString(R.string.error) + " " + code, ALERT_QUERY_GROUP);
							}
						} else if(error == 404) {
							refreshUnFound();
						} else if(error == 401) {
							JSONObject json = Network.parseJSONObject(result);
							if(json != null) {
								int code = json.optInt("code", 0);
								if(code == 404) {
									refreshUnFound();
									return;
								}
							}
							ZDialogFragment.showAlert(VehicleFragment.this, R.string.event_vehicle_query_group_failed, ALERT_QUERY_GROUP);
						} else {
							ZDialogFragment.showAlert(VehicleFragment.this, R.string.event_vehicle_query_group_failed, ALERT_QUERY_GROUP);
						}
					}
				});
			}
		});
	}
	
	/**
	 * This repeats the completed-or-running layout choice from onViewCreated, then notifies the
	 * adapter so that the rows reflect the re-parsed states.
	 */
	private void refreshUI() {
		if(isVehicleCompleted()) {
			mMapView.setVisibility(View.GONE);
			mCompleteContainer.setVisibility(View.VISIBLE);
			mBtnGroup.setVisibility(View.GONE);
			moveLayerStatesToCompleteContainer();

			WidgetUtility.setListViewHeightBasedOnChildren(mListStates, mAdapter.getCount());
			if(!TextUtils.isEmpty(mGuardianSign)) {
				mLayerSign.setVisibility(View.VISIBLE);
				BabyUtility.displayPhotoImage(mGuardianSign, mSignPhoto);
			} else {
				mLayerSign.setVisibility(View.GONE);
			}
		} else {
			if(!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
				if (!mIsSelfInTeacher) {
					mBtnGroup.setVisibility(View.GONE);
				}
			}

			WidgetUtility.setListViewHeightBasedOnChildren(mListStates, MAX_STATE_LIST_COUNT);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * This gives the completed layout without any signature handling, for a vehicle or group the
	 * server reports as missing.
	 */
	private void refreshUnFound() {
		mMapView.setVisibility(View.GONE);
		mCompleteContainer.setVisibility(View.VISIBLE);
		mBtnGroup.setVisibility(View.GONE);
		moveLayerStatesToCompleteContainer();
		
		WidgetUtility.setListViewHeightBasedOnChildren(mListStates, mAdapter.getCount());
	}
	
	/**
	 * Taps are ignored until the signature image has finished loading or while a viewer is already
	 * open. When the full image is in the cache, it is decoded synchronously so that the viewer
	 * shows it. Otherwise the displayed drawable is used.
	 */
	private void onClickSign() {
		WebImageView signPhoto = this.mSignPhoto;
		if(!signPhoto.isLoadingCompleted() || ChatMessageImageViewer.isShowing()) {
			return;
		}
		
		// mutate() gives this drawable its own state, so changes made to it do not alter other
		// drawables that shared that state.
		Drawable photoDrawable = signPhoto.getDrawable().mutate();
		
		String signPhotoUrl = BabyUtility.formatPhotoUrl(mGuardianSign);
    	File fullFile = signPhoto.getCacheFile(signPhotoUrl);
    	if(fullFile != null && fullFile.exists() && fullFile.length() > 0) {
    		Bitmap bm = signPhoto.getImageLoader().loadImageSync(signPhotoUrl);
    		signPhoto.setImageBitmap(bm);
			photoDrawable = signPhoto.getDrawable().mutate();
    	}

		FrameLayout frameLayout = getActionBarBaseActivity().getFrameLayout();
		float[] viewXY = { 0, 0 };
		// The thumbnail's position is converted into the activity's frame layout coordinates, so
		// the viewer receives the thumbnail's bounds as its starting rectangle.
		ChatMessageImageViewer.descendantLocationToLocal(signPhoto, frameLayout, viewXY);
		ChatMessageImageViewer.showImageViewer(frameLayout, photoDrawable, 
				new RectF(viewXY[0], viewXY[1], viewXY[0] + signPhoto.getWidth(), viewXY[1] + signPhoto.getHeight()));
	}
	
	/**
	 * The states layer is moved out of the vehicle layout into the scrolling container. It must be
	 * removed from its old parent before it can be added elsewhere. Its margins are copied into
	 * the new frame parameters, and the container is then given weight 1 with height 0 so it fills
	 * the remaining height.
	 */
	private void moveLayerStatesToCompleteContainer() {
		ViewGroup.LayoutParams layoutParams = mLayerStates.getLayoutParams();
		mLayerVehicle.removeView(mLayerStates);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if(layoutParams instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutParams;
			params.leftMargin = lp.leftMargin;
			params.rightMargin = lp.rightMargin;
			params.topMargin = lp.topMargin;
			params.bottomMargin = lp.bottomMargin;
		}
		// A ScrollView holds a single child, so any earlier content is removed before the states
		// layer is added.
		mCompleteContainer.removeAllViews();
		mCompleteContainer.addView(mLayerStates, params);
		
		layoutParams = mCompleteContainer.getLayoutParams();
		if(layoutParams instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutParams;
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = 0;
			lp.weight = 1;
			mCompleteContainer.setLayoutParams(lp);
		}
		mCompleteContainer.requestLayout();
	}
	
	/**
	 * This opens GroupChatFragment for this event's keeper, direction, key, vehicle and group,
	 * with request code 1003.
	 */
	private void onClickGroup() {
		BaseReflectActivity.ReflectData data = new BaseReflectActivity.ReflectData();
		data.args = GroupChatFragment.createArgument(mKeeperId, mDirection, mEventKey, mJsonVehicle, mJsonGroup);
		data.clz = GroupChatFragment.class;
		data.tag = data.clz.getName();
		BaseReflectActivity.startReflectActivityForResult(VehicleFragment.this, 1003, data);
	}
}
