package com.velvivex.itofoogooglemap;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Flat-earth conversions between meters and degrees for small offsets on the map.
 */
public class MapUtility {
    public static final double EARTHRADIUS = 6366198.0;

    // Push the latitude to the north or south & Push the longitude to the east or west.
    public static LatLng move(LatLng start, double latitude, double longitude) {
        double dLon = meterToLongitude(longitude, start.latitude);
        double dLat = meterToLatitude(latitude);

        return new LatLng(start.latitude + dLat, start.longitude + dLon);
    }

    // Converts a distance in meters into degrees of longitude at the given latitude
    public static double meterToLongitude(double meterToLongitude, double latitude) {
        // Dividing by cos(latitude) widens the degree step toward the poles; at 60 degrees, 1000 m
        // is about 0.018 degrees, roughly twice its size at the equator.
        return (meterToLongitude / (EARTHRADIUS * Math.cos(Math.toRadians(latitude)))) * (180 / Math.PI);
    }

    // Converts a distance in meters into degrees of latitude
    private static double meterToLatitude(double meterToLatitude) {
        // Example: 709 m / 6366198 m * 57.2958 is about 0.00638 degrees of latitude.
        return (meterToLatitude / EARTHRADIUS) * (180 / Math.PI);
    }

    public static LatLngBounds createBoundsWithMinDiagonal(Location start, Location end) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(start.getLatitude(), start.getLongitude()));
        builder.include(new LatLng(end.getLatitude(), end.getLongitude()));
        // The center is taken from the two points alone, before padding is added, so the padding
        // stays symmetric around it.
        final LatLng center = builder.build().getCenter();


        // Make sure the bounding box reaches at least this many meters north/east and south/west of the center.
        double metersRequired = 709.0;

        // Including both corners means two nearby points still give a box of at least about 1 km
        // on each side.
        builder.include(move(center, metersRequired, metersRequired));
        builder.include(move(center, -metersRequired, -metersRequired));

        return builder.build();
    }
}
