/*
 * Geographic helpers for map display: they build a bounding box around two device locations, shift
 * points by metric offsets, find a box's center, and convert a Location's coordinates in place.
 * createBoundsWithMinDiagonal chains getCenter and move, and move relies on the two
 * meter-to-degree conversions, which share the EARTHRADIUS divisor.
 */
package com.velvivex.itofoogaodemap;

import android.content.Context;
import android.location.Location;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class MapUtility {

    /**
     * Divisor in meters that turns arc length into radians; every meter-to-degree conversion here
     * uses it.
     */
    public final static double EARTHRADIUS = 6366198;

    // Bounds of both locations, widened to reach at least 141 m from the center in each direction
    public static LatLngBounds createBoundsWithMinDiagonal(Location location1, Location location2){
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(location1.getLatitude(), location1.getLongitude()));
        builder.include(new LatLng(location2.getLatitude(), location2.getLongitude()));
        LatLng center = MapUtility.getCenter(builder.build());
        // Adding points 141 m out on both axes makes each side span at least 282 m, so the
        // diagonal is at least about 399 m even when both locations coincide.
        LatLng point = MapUtility.move(center, 141, 141);
        builder.include(MapUtility.move(center, -141, -141));
        builder.include(point);
        return builder.build();
    }

    // Shifts the point by dx meters in latitude and dy meters in longitude
    public static LatLng move(LatLng latLng, double dx, double dy) {
        double dlt_lng = meterToLongitude(dy, latLng.latitude);

        double dlt_lat = meterToLatitude(dx);

        return new LatLng(latLng.latitude + dlt_lat, latLng.longitude + dlt_lng);
    }

    public static double meterToLongitude(double n, double Y) {
        // Longitude degrees shrink with cos(latitude): 141 m is about 0.00127° at the equator but
        // about 0.00254° at latitude 60.
        return Math.toDegrees(n / (EARTHRADIUS * Math.cos(Math.toRadians(Y))));
    }

    private static double meterToLatitude(double n) {
        return Math.toDegrees(n / EARTHRADIUS);
    }

    public static LatLng getCenter(LatLngBounds latLngBounds) {
        double lat = (latLngBounds.southwest.latitude + latLngBounds.northeast.latitude) / 2;
        double lon1 = latLngBounds.northeast.longitude;
        double lon2 = latLngBounds.southwest.longitude;
        // Bounds crossing the antimeridian
        if (latLngBounds.southwest.longitude > lon1) {
            lon1 += 360;
        }
        return new LatLng(lat, (lon1 + lon2) / 2);
    }

    /**
     * Rewrites the passed Location's latitude and longitude from GPS to the map library's
     * coordinate system; its other fields are untouched.
     */
    static public void gps2Gaode(Context ctx, Location location) {
        LatLng sourceLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        CoordinateConverter converter  = new CoordinateConverter(ctx);
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(sourceLatLng);
        LatLng desLatLng = converter.convert();
        location.setLatitude(desLatLng.latitude);
        location.setLongitude(desLatLng.longitude);
    }
}
