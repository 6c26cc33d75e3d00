package com.velvivex.guardiancare;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the map renderer of Google Play services (the com.google.android.gms APK, absent under
 * Robolectric: GooglePlayServicesUtil reports it missing, MapView never delivers a GoogleMap and
 * CameraUpdateFactory/BitmapDescriptorFactory throw "not initialized"). Registered in
 * robolectric.properties (Robolectric instruments the shadowed classes itself).
 * GooglePlayServicesUtil reports Play services available (only this call: GoogleApiAvailability, which
 * Firebase asks, is untouched); MapsInitializer succeeds; MapView's lifecycle calls do nothing and
 * getMapAsync hands the callback, on the main looper, the view's one GoogleMap, kept here in plain Java:
 * its markers (position, title, info window shown, draggable, visible; clear() removes them), its camera
 * (moved and animated at once by the CameraUpdates the factory made: target, zoom, fitted bounds in Web
 * Mercator; zoom kept to 2..21), the Projection of that camera, map type, location source (activated
 * while my-location is on) and marker listeners. Nothing is drawn and no gesture happens by itself;
 * UiSettings calls are ignored. Tests read a map through lastMap() and its shadow.
 */
public final class GoogleMapsStandIn {
    private static GoogleMap sLastMap;

    private GoogleMapsStandIn() {
    }

    /** The map the last MapView delivered (or will deliver). */
    public static GoogleMap lastMap() {
        return sLastMap;
    }

    public static ShadowGoogleMap shadowOf(GoogleMap map) {
        return Shadow.extract(map);
    }

    @Implements(className = "com.google.android.gms.common.GooglePlayServicesUtil", isInAndroidSdk = false)
    public static class ShadowGooglePlayServicesUtil {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(value = MapsInitializer.class, isInAndroidSdk = false)
    public static class ShadowMapsInitializer {
        @Implementation
        protected static int initialize(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(value = MapView.class, isInAndroidSdk = false)
    public static class ShadowMapView extends ShadowViewGroup {
        @RealObject
        private MapView realView;
        private GoogleMap map;

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            if (map == null) {
                map = new GoogleMap(null);
                shadowOf(map).view = realView;
                sLastMap = map;
            }
            GoogleMap ready = map;
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
        }

        @Implementation protected void onCreate(Bundle savedInstanceState) { }
        @Implementation protected void onStart() { }
        @Implementation protected void onResume() { }
        @Implementation protected void onPause() { }
        @Implementation protected void onStop() { }
        @Implementation protected void onDestroy() { }
        @Implementation protected void onLowMemory() { }
        @Implementation protected void onSaveInstanceState(Bundle outState) { }
    }

    @Implements(value = GoogleMap.class, isInAndroidSdk = false)
    public static class ShadowGoogleMap {
        private View view;
        private final List<Marker> markers = new ArrayList<>();
        private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
        private int mapType = GoogleMap.MAP_TYPE_NORMAL;
        private LocationSource locationSource;
        private boolean myLocationEnabled;
        private Location myLocation;
        private GoogleMap.OnMarkerDragListener markerDragListener;
        private GoogleMap.OnMarkerClickListener markerClickListener;
        private UiSettings uiSettings;

        @Implementation
        protected void __constructor__(IGoogleMapDelegate delegate) {
        }

        public List<Marker> getMarkers() {
            return markers;
        }

        public GoogleMap.OnMarkerDragListener getOnMarkerDragListener() {
            return markerDragListener;
        }

        public GoogleMap.OnMarkerClickListener getOnMarkerClickListener() {
            return markerClickListener;
        }

        @Implementation
        protected Marker addMarker(MarkerOptions options) {
            // Only the position, title, draggability and visibility are copied from the options.
            // Icon, snippet, anchor, alpha and the other settings a real Marker keeps are dropped.
            Marker marker = new Marker(null);
            ShadowMarker state = Shadow.extract(marker);
            state.position = options.getPosition();
            state.title = options.getTitle();
            state.draggable = options.isDraggable();
            state.visible = options.isVisible();
            markers.add(marker);
            return marker;
        }

        @Implementation
        protected void clear() {
            markers.clear();
        }

        @Implementation
        protected CameraPosition getCameraPosition() {
            return camera;
        }

        @Implementation
        protected void moveCamera(CameraUpdate update) {
            CameraPosition moved = ((ShadowCameraUpdate) Shadow.extract(update)).move.apply(camera);
            camera = new CameraPosition(moved.target, Math.max(2, Math.min(21, moved.zoom)), moved.tilt, moved.bearing);
        }

        /** Animations end at once; the callback then runs on the main looper, as after a real one. */
        @Implementation
        protected void animateCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
            moveCamera(update);
            if (callback != null) new Handler(Looper.getMainLooper()).post(callback::onFinish);
        }

        @Implementation
        protected void animateCamera(CameraUpdate update) {
            moveCamera(update);
        }

        /**
         * Does nothing here, since moveCamera has already finished every move. A real map halts a
         * camera animation that is still in progress.
         */
        @Implementation
        protected void stopAnimation() {
        }

        @Implementation
        protected Projection getProjection() {
            Projection projection = ReflectionHelpers.callConstructor(Projection.class,
                    ClassParameter.from(IProjectionDelegate.class, null));
            ShadowProjection state = Shadow.extract(projection);
            state.camera = camera;
            state.center = view == null ? new Point() : new Point(view.getWidth() / 2, view.getHeight() / 2);
            return projection;
        }

        @Implementation
        protected int getMapType() {
            return mapType;
        }

        @Implementation
        protected void setMapType(int type) {
            mapType = type;
        }

        /**
         * Ignored, and no buildings state is kept. A real map shows or hides its 3D buildings
         * layer.
         */
        @Implementation
        protected void setBuildingsEnabled(boolean enabled) {
        }

        /**
         * Reports success for every call, whether enabling or disabling, and keeps no indoor
         * state. A real map returns false when indoor maps cannot be enabled, for example when
         * they are already on for another map.
         */
        @Implementation
        protected boolean setIndoorEnabled(boolean enabled) {
            return true;
        }

        /** The location source is active while the my-location layer is on; its fixes become getMyLocation(). */
        @Implementation
        protected void setMyLocationEnabled(boolean enabled) {
            // No location permission is checked here. A real map throws a SecurityException when
            // the app holds neither location permission.
            if (locationSource != null && enabled != myLocationEnabled) {
                if (enabled) locationSource.activate(location -> myLocation = location);
                else locationSource.deactivate();
            }
            myLocationEnabled = enabled;
        }

        @Implementation
        protected void setLocationSource(LocationSource source) {
            if (myLocationEnabled) {
                setMyLocationEnabled(false);
                locationSource = source;
                setMyLocationEnabled(true);
            } else {
                locationSource = source;
            }
        }

        /**
         * Stays null until a location source set through setLocationSource delivers a fix while
         * the layer is on. A real map falls back on its built-in provider when no source is set.
         */
        @Implementation
        protected Location getMyLocation() {
            return myLocation;
        }

        @Implementation
        protected UiSettings getUiSettings() {
            if (uiSettings == null) {
                uiSettings = ReflectionHelpers.callConstructor(UiSettings.class,
                        ClassParameter.from(IUiSettingsDelegate.class, null));
            }
            return uiSettings;
        }

        @Implementation
        protected void setOnMarkerDragListener(GoogleMap.OnMarkerDragListener listener) {
            markerDragListener = listener;
        }

        @Implementation
        protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            markerClickListener = listener;
        }
    }

    @Implements(value = Marker.class, isInAndroidSdk = false)
    public static class ShadowMarker {
        @RealObject
        private Marker realMarker;
        private LatLng position;
        private String title;
        private boolean infoWindowShown;
        private boolean draggable;
        private boolean visible;

        @Implementation
        protected void __constructor__(zzt delegate) {
        }

        @Implementation protected LatLng getPosition() { return position; }
        @Implementation protected void setPosition(LatLng latLng) { position = latLng; }
        @Implementation protected String getTitle() { return title; }
        @Implementation protected void setTitle(String text) { title = text; }
        @Implementation protected void showInfoWindow() { infoWindowShown = true; }
        @Implementation protected void hideInfoWindow() { infoWindowShown = false; }
        @Implementation protected boolean isInfoWindowShown() { return infoWindowShown; }
        @Implementation protected boolean isDraggable() { return draggable; }
        @Implementation protected void setVisible(boolean shown) { visible = shown; }
        @Implementation protected boolean isVisible() { return visible; }

        @Implementation
        public boolean equals(Object other) {
            return other == realMarker;
        }

        @Implementation
        public int hashCode() {
            return System.identityHashCode(realMarker);
        }
    }

    @Implements(value = UiSettings.class, isInAndroidSdk = false)
    public static class ShadowUiSettings {
        @Implementation protected void setAllGesturesEnabled(boolean enabled) { }
        @Implementation protected void setCompassEnabled(boolean enabled) { }
        @Implementation protected void setMyLocationButtonEnabled(boolean enabled) { }
        @Implementation protected void setZoomControlsEnabled(boolean enabled) { }
    }

    /** A camera move, kept as the change it makes to the camera position. */
    @Implements(value = CameraUpdate.class, isInAndroidSdk = false)
    public static class ShadowCameraUpdate {
        private UnaryOperator<CameraPosition> move;

        @Implementation
        protected void __constructor__(IObjectWrapper wrapper) {
        }

        static CameraUpdate of(UnaryOperator<CameraPosition> move) {
            CameraUpdate update = ReflectionHelpers.callConstructor(CameraUpdate.class,
                    ClassParameter.from(IObjectWrapper.class, null));
            ((ShadowCameraUpdate) Shadow.extract(update)).move = move;
            return update;
        }
    }

    @Implements(value = CameraUpdateFactory.class, isInAndroidSdk = false)
    public static class ShadowCameraUpdateFactory {
        @Implementation
        protected static CameraUpdate newCameraPosition(CameraPosition position) {
            return ShadowCameraUpdate.of(camera -> position);
        }

        @Implementation
        protected static CameraUpdate newLatLng(LatLng target) {
            return ShadowCameraUpdate.of(camera -> new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
        }

        @Implementation
        protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
            return ShadowCameraUpdate.of(camera -> new CameraPosition(target, zoom, camera.tilt, camera.bearing));
        }

        /** The centre of the bounds at the largest zoom that fits them in width x height less the padding. */
        @Implementation
        protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
            double west = worldX(bounds.southwest.longitude), east = worldX(bounds.northeast.longitude);
            if (east < west) east += 1;
            double north = worldY(bounds.northeast.latitude), south = worldY(bounds.southwest.latitude);
            double scale = Math.min(Math.max(1, width - 2 * padding) / (east - west),
                    Math.max(1, height - 2 * padding) / (south - north)) / 256;
            LatLng center = new LatLng(latitude((north + south) / 2), longitude((west + east) / 2));
            float zoom = (float) (Math.log(scale) / Math.log(2));
            return ShadowCameraUpdate.of(camera -> new CameraPosition(center, zoom, 0, 0));
        }
    }

    @Implements(value = BitmapDescriptorFactory.class, isInAndroidSdk = false)
    public static class ShadowBitmapDescriptorFactory {
        @Implementation
        protected static BitmapDescriptor fromResource(int resourceId) {
            return new BitmapDescriptor(ObjectWrapper.wrap(resourceId));
        }
    }

    /** Web Mercator at 256 px per world tile at zoom 0, the camera target at the view's centre. */
    @Implements(value = Projection.class, isInAndroidSdk = false)
    public static class ShadowProjection {
        private CameraPosition camera;
        private Point center;

        private double worldSize() {
            return 256 * Math.pow(2, camera.zoom);
        }

        @Implementation
        protected Point toScreenLocation(LatLng location) {
            double size = worldSize();
            return new Point(
                    (int) Math.round(center.x + (worldX(location.longitude) - worldX(camera.target.longitude)) * size),
                    (int) Math.round(center.y + (worldY(location.latitude) - worldY(camera.target.latitude)) * size));
        }

        @Implementation
        protected LatLng fromScreenLocation(Point point) {
            double size = worldSize();
            return new LatLng(latitude(worldY(camera.target.latitude) + (point.y - center.y) / size),
                    longitude(worldX(camera.target.longitude) + (point.x - center.x) / size));
        }
    }

    /** Longitude as a fraction of the world's width from 180 W. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the Mercator world's height from the top. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh((0.5 - y) * 2 * Math.PI)));
    }
}
