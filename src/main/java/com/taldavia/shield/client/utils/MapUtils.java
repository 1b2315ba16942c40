/*
 * Computes distances in metres between latitude/longitude pairs on a sphere of radius 6378100 m.
 * It also turns a radius in metres around a point into a pixel length on a GoogleMap. The two
 * static methods share only that radius and the degree-to-radian conversion.
 */
package com.taldavia.shield.client.utils;

import android.graphics.Point;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public class MapUtils {

    /**
     * Returns the great-circle distance. The law of cosines gives the cosine of the central angle,
     * acos turns it into radians, and that is multiplied by the radius. For example, two equator
     * points one degree of longitude apart give cos(0.017453), then acos gives 0.017453 rad, which
     * is about 111,319 m.
     */
    public static double calculateDistance(double startLat, double startLong,
                                           double endLat, double endLong) {
        double EARTH_RADIUS = 6378100.0;

        // Round-trips each coordinate through decimal-degree text and back, so the math below
        // works on the parsed value; the text has the locale's decimal separator.
        String startLatString = Location.convert(startLat, Location.FORMAT_DEGREES);
        String startLongString = Location.convert(startLong, Location.FORMAT_DEGREES);
        String endLatString = Location.convert(endLat, Location.FORMAT_DEGREES);
        String endLongString = Location.convert(endLong, Location.FORMAT_DEGREES);

        double startLatRad = Math.toRadians(Double.parseDouble(startLatString.replace(',', '.')));
        double startLongRad = Math.toRadians(Double.parseDouble(startLongString.replace(',', '.')));
        double endLatRad = Math.toRadians(Double.parseDouble(endLatString.replace(',', '.')));
        double endLongRad = Math.toRadians(Double.parseDouble(endLongString.replace(',', '.')));

        // Compute using the spherical law of cosines...
        double cosAngle = (Math.sin(startLatRad) * Math.sin(endLatRad)) + (Math.cos(startLatRad) * Math.cos(endLatRad) * Math.cos(startLongRad - endLongRad));
        // Account for any possible floating point errors
        if (cosAngle > 1.0) cosAngle = 1.0;
        else if (cosAngle < -1.0) cosAngle = -1.0;
        // acos yields 0 to π, so results run from 0 up to about 20,037,077 m for antipodal points.
        return Math.acos(cosAngle) * EARTH_RADIUS;
    }

    /**
     * Offsets the point north and east by the radius in degrees, with longitude widened by
     * 1/cos(lat). It projects both points and returns their pixel gap, or -1 when mMap is null. At
     * latitude 60, a 1000 m radius becomes 0.00898° of latitude and 0.01797° of longitude.
     */
    public static int convertMetersToPixels(GoogleMap mMap, double lat, double lng, double radiusInMeters) {
        double EARTH_RADIUS = 6378100.0;

        double latRadius = radiusInMeters / EARTH_RADIUS;
        double lngRadius = radiusInMeters / (EARTH_RADIUS * Math.cos((Math.PI * lat / 180)));

        double latOffset = lat + (latRadius * 180 / Math.PI);
        double lngOffset = lng + (lngRadius * 180 / Math.PI);
        int radiusInPixels = -1; // BAD
        if (mMap != null) {
            Point p1 = mMap.getProjection().toScreenLocation(new LatLng(lat, lng));
            Point p2 = mMap.getProjection().toScreenLocation(new LatLng(latOffset, lngOffset));
            // Only x is compared, so the result is the east-west span; the latitude offset moves
            // only y.
            radiusInPixels = Math.abs(p1.x - p2.x);
        }
        return radiusInPixels;
    }
}
