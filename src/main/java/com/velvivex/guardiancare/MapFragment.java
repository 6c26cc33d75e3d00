/*
 * Full-screen map screen that lets the user pick a location and return it to the calling activity.
 * Network-provider location updates and the asynchronously delivered GoogleMap both feed
 * setLocation and setMarkSelf, and either may arrive first. setMarkSelf therefore does nothing
 * until both a location and the map exist, and onMapReady replays any location that came early.
 * Once the user drags the marker, mMarkerMoved stops later location updates from moving it. Save
 * returns the current mLocation through setResult and finishes the host activity.
 */
package com.velvivex.guardiancare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velvivex.guardiancare.diary.EditDiaryFragment;
import com.velvivex.itofoolibrary.common.ZFragment;

import java.io.IOException;
import java.util.List;

public class MapFragment extends ZFragment {

    public static final int REQUEST_MAP_LOCATION = 3001;

    float mDensity;

    MapView mMapView;

    /**
     * Null until the map view has delivered its map (getMapAsync).
     */
    GoogleMap mMap;

    /**
     * Created once by the first setMarkSelf call that finds both a location and a map, then
     * repositioned rather than recreated.
     */
    Marker mMarker;

    /**
     * Copy owned by this fragment: setLocation copies only latitude and longitude into it, so a
     * marker drag can edit it without touching the provider's Location objects.
     */
    Location mLocation;

    /**
     * Set when a marker drag ends and never cleared, so from then on onLocationChanged ignores new
     * fixes.
     */
    boolean mMarkerMoved;

    public static MapFragment newInstance(Bundle args) {
        MapFragment f = new MapFragment();
        f.setArguments(args);
        return f;
    }


    public static Bundle createArguments() {
        Bundle args = new Bundle();
        return args;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_fragment, null);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Back button
        super.setBackButton();

        super.setCustomTitle(R.string.diary_map_location, 2);

        super.setRightTextButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSave();
            }});

        // Save stays disabled until setMarkSelf has placed a marker, so Save cannot be pressed
        // before a location is shown.
        super.enableRightTextButton(false);

        mDensity = getResources().getDisplayMetrics().density;

        mMapView = (MapView) view.findViewById(R.id.mapView);
        // MapView needs its lifecycle forwarded by hand; onCreate must get the saved state before
        // getMapAsync so map state saved in onSaveInstanceState is restored.
        mMapView.onCreate(savedInstanceState);

        // When Play services are missing, no map or location work starts; the error dialog, if
        // any, finishes the activity when dismissed.
        if (isServiceAvailable()) {
            initGoogleMap();
            startUpdateLocation();
            // Usually a no-op because mMap is still null here; the marker is then placed from
            // onMapReady.
            setMarkSelf();
        }
    }


    private void onClickSave() {
        // With no location yet, the activity is finished without setResult being called.
        if (mLocation != null) {
            setResult(mLocation);
        }

        getActionBarBaseActivity().finish();
    }


    /**
     * Returns true only for ConnectionResult.SUCCESS; otherwise it shows the Play services error
     * dialog, if one is returned for that code, and returns false.
     */
    private boolean isServiceAvailable() {
        boolean bAvailable = false;
        int ret = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActionBarBaseActivity());
        if (ret == ConnectionResult.SUCCESS) {
            bAvailable = true;
        }
        else {
            ConnectionResult result = new ConnectionResult(ret, null);
            int errCode = result.getErrorCode();
            // The request code 0 is passed for the resolution activity; a null dialog means
            // nothing is shown and the screen stays open.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errCode, getActionBarBaseActivity(), 0);
            if (dialog != null) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        getActionBarBaseActivity().finish();
                    }});
                dialog.show();
            }
        }

        return bAvailable;
    }

    
    private void initGoogleMap() {
        // The callback runs later on the main thread, so startUpdateLocation in onViewCreated
        // usually runs before mMap is set.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                mMap = map;
                setupGoogleMap(map);
                // A location that arrived before the map is shown now.
                if (mLocation != null) {
                    setLocation(mLocation, true);
                    setMarkSelf();
                }
            }
        });
    }

    private void setupGoogleMap(GoogleMap map) {
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setBuildingsEnabled(true);
        map.setIndoorEnabled(true);
        // Turns on the built-in blue location dot and my-location button, separate from the
        // draggable marker this fragment manages.
        map.setMyLocationEnabled(true);

        UiSettings setting = map.getUiSettings();
        setting.setAllGesturesEnabled(true);
        setting.setCompassEnabled(true);
        setting.setMyLocationButtonEnabled(true);
        setting.setZoomControlsEnabled(true);
    }
    

    @Override
    public void onDestroyView() {
        // Updates are removed before the map is destroyed so the listener stops calling into a
        // dead view.
        cancelUpdates();
        
        mMapView.onDestroy();
        // Clearing the field lets onLocationChanged skip any update that is still delivered after
        // the view is gone.
        mMapView = null;

        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();

        mMapView.onResume();
    }


    @Override
    public void onPause() {
        mMapView.onPause();

        super.onPause();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();

        mMapView.onLowMemory();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Lets the MapView save its camera and state into the same bundle that onViewCreated later
        // hands to mMapView.onCreate.
        mMapView.onSaveInstanceState(outState);
    }


    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("Location", "onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("Location", "onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("Location", "onProviderDisabled");
        }

        @Override
        public void onLocationChanged(Location location) {
            traceLocation("onLocationChanged", location);
            // Updates move the marker but not the camera (bMove false), and are dropped once the
            // user has dragged the marker.
            if (mMapView != null && location != null && !mMarkerMoved) {
                setLocation(location, false);
                setMarkSelf();
            }
        }};

    
    /**
     * Reads the last known network location to seed the map, then registers locationListener with
     * zero minimum time and distance, so every fix reaches onLocationChanged.
     */
    private void startUpdateLocation() {
        //取得系統定位服務
        LocationManager lm =(LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        //自動設定定位程式，但要考慮花錢、精準度及省電量等
        Criteria criteria = new Criteria();

        //為了精準度
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        //不用知道高度，會耗電量
        criteria.setAltitudeRequired(false);

        //不用知道方位，會耗電量
        criteria.setBearingRequired(false);

        //可以花費金錢得到結果
        criteria.setCostAllowed(true);

        //為了省電的話可以改成Criteria.POWER_LOW,精準度較差
        criteria.setPowerRequirement(Criteria.POWER_HIGH);

        //不用知道目前的速度
        criteria.setSpeedRequired(false);

        //得到最適合的Provider
        lm.getBestProvider(criteria, true);

        // The provider is always the network provider, whatever the criteria above describe.
        String currentProvider = LocationManager.NETWORK_PROVIDER;
        // If network location is off, this opens the system location settings, registers for
        // updates and returns, so updates arrive once the user turns the provider on.
        if (!lm.isProviderEnabled(currentProvider)) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            getActionBarBaseActivity().startActivityForResult(intent, 0);
            lm.requestLocationUpdates(currentProvider, 0, 0, locationListener);
            return;
        }

        Log.d("Location", "currentProvider: " + currentProvider);
        // May return null when the provider has no cached fix; then only later updates supply a
        // location.
        Location currentLocation=lm.getLastKnownLocation(currentProvider);

        if (currentLocation != null) {
            // Moves the camera too, which only has an effect if the map is already ready;
            // otherwise onMapReady moves it.
            setLocation(currentLocation, true);
        }

        traceLocation("getLastKnownLocation", currentLocation);

        //顯示目前位置要做更新的動作
        lm.requestLocationUpdates(currentProvider, 0, 0, locationListener);

    }


    /**
     * Removes the same listener instance registered in startUpdateLocation; it uses getActivity,
     * so it must run while the fragment is attached.
     */
    private void cancelUpdates() {
        LocationManager lm =(LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        lm.removeUpdates(locationListener);
    }


    /**
     * Needs both mLocation and mMap; whichever arrives last triggers the real work, since both
     * onMapReady and onLocationChanged call here.
     */
    private void setMarkSelf() {
        if (mLocation == null || mMap == null)
            return;

        if (mMarker == null) {
            MarkerOptions opts = new MarkerOptions();
            opts.draggable(true);
            opts.position(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.balloon));

            mMarker =  mMap.addMarker(opts);
            setMarkerTitle(mMarker);
            mMarker.showInfoWindow();

            // Drag and click listeners are installed only with the first marker, so they are set
            // once per map.
            mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

                @Override
                public void onMarkerDragStart(Marker marker) {
                    
                }
                
                @Override
                public void onMarkerDrag(Marker marker) {
                    
                }
                
                @Override
                public void onMarkerDragEnd(Marker marker) {
                    // mLocation is non-null here because the marker is only created after a
                    // location exists.
                    if (marker.equals(mMarker)) {
                        LatLng pos = marker.getPosition();
                        mLocation.setLatitude(pos.latitude);
                        mLocation.setLongitude(pos.longitude);

                        // Freezes the chosen spot so later location fixes do not pull the marker
                        // back.
                        mMarkerMoved = true;

                        // 直接更新Marker的Title，會自動隱藏InfoWindow，所以要自已設定為顯示
                        mMarker.setTitle("");
                        // Clearing the title makes setMarkerTitle geocode the new position; if the
                        // info window is closed, the title is filled on the next marker click
                        // instead.
                        if (mMarker.isInfoWindowShown()) {
                            mMarker.hideInfoWindow();
                            setMarkSelf();
                            mMarker.showInfoWindow();
                        }
                    }
                }});

            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    setMarkerTitle(marker);
                    // Returning false keeps the map's default click handling, which shows the info
                    // window with the title just set.
                    return false;
                }});
        }
        else {
            // setMarkerTitle below leaves a non-empty title unchanged, so a plain position update
            // keeps the old address text.
            mMarker.setPosition(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
            setMarkerTitle(mMarker);
        }

        // Enabled on every successful call, from the first marker onward.
        super.enableRightTextButton(true);
    }


    /**
     * Copies only latitude and longitude into mLocation, creating it on first use; the camera
     * moves to zoom level 15 only when bMove is true and the map is ready.
     */
    private void setLocation(Location newLocation, boolean bMove) {
        if (mLocation == null) {
            mLocation = new Location("");
        }

        double dLat = newLocation.getLatitude();
        double dLng = newLocation.getLongitude();

        mLocation.setLatitude(dLat);
        mLocation.setLongitude(dLng);

        if (bMove && mMap != null) {
            GoogleMap map = mMap;
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(dLat, dLng), 15);
            map.moveCamera(update);
        }
    }
    
    
    /**
     * The caller reads the Location from the "location" key of the bundle stored under the "args"
     * extra; the result code is RESULT_OK.
     */
    private void setResult(Location location) {
        Bundle args = new Bundle();
        args.putParcelable("location", location);
        Intent intent = new Intent();
        intent.putExtra("args", args);

        getActionBarBaseActivity().setResult(Activity.RESULT_OK, intent);
    }

    
    /**
     * A null location is logged as (0.0, 0.0), for example "getLastKnownLocation (0.0, 0.0)".
     */
    private static void traceLocation(String pref, Location location) {
        double dLat  = 0;
        double dLon = 0;

        if (location != null) {
            dLat = location.getLatitude();
            dLon = location.getLongitude();
        }

        Log.d("Location", pref + " (" + dLat + ", " + dLon + ")");
    }
    
    
    /**
     * Builds a space-separated address from up to two Geocoder results, using the first one that
     * has a country name; returns null if the activity is gone, lookup fails with IOException or
     * no result qualifies.
     */
    private String getLocationAddressString(Location location) {
        String result = null;

        if (getActionBarBaseActivity() == null)
            return result;

        Geocoder geoCoder = new Geocoder(getActionBarBaseActivity());
        try {
            // getFromLocation blocks the calling thread, here the main thread, until the lookup
            // returns.
            List<Address> address = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 2);
            if (address != null) {
                for (int i = 0; i < address.size(); ++i) {
                    Address addressData = address.get(i);

                    if (addressData != null) {
                        String countryName = addressData.getCountryName();
                        if (countryName != null) {
                            // Parts are appended in the order country, admin area, locality,
                            // sub-locality, thoroughfare, sub-thoroughfare, skipping nulls; for
                            // example country "Taiwan", no admin area, locality "Taipei" gives
                            // "Taiwan Taipei".
                            StringBuilder builder = new StringBuilder(countryName);
                            
                            if (addressData.getAdminArea() != null) {
                                builder.append(" ");
                                builder.append(addressData.getAdminArea());
                            }
                            
                            if (addressData.getLocality() != null) {
                                builder.append(" ");
                                builder.append(addressData.getLocality());
                            }
                            
                            if (addressData.getSubLocality() != null) {
                                builder.append(" ");
                                builder.append(addressData.getSubLocality());
                            }
                            
                            if (addressData.getThoroughfare() != null) {
                                builder.append(" ");
                                builder.append(addressData.getThoroughfare());
                            }
                            
                            if (addressData.getSubThoroughfare() != null) {
                                builder.append(" ");
                                builder.append(addressData.getSubThoroughfare());
                            }
                            
                            result = builder.toString();
                            break;
                        }
                    }
                }
            }
        }
        catch (IOException e1) {
            e1.printStackTrace();
        }

        return result;
    }


    /**
     * Fills the title only when it is empty, preferring the geocoded address and falling back to
     * EditDiaryFragment.getLocationString for mLocation.
     */
    private void setMarkerTitle(Marker marker) {
        if (TextUtils.isEmpty(marker.getTitle())) {
            String address = getLocationAddressString(mLocation);
            if (!TextUtils.isEmpty(address)) {
                marker.setTitle(address);
            }
            else {
                address = EditDiaryFragment.getLocationString(mLocation);
                marker.setTitle(address);
            }
        }
    }
    
}
