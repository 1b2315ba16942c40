/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have:
 * turns map points into screen pixels and back.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web-Mercator projection of one camera position onto a view of a given size: at zoom z the world
 * is 256 * 2^z dp wide, and the camera target is at the view's centre. It keeps the camera and
 * size it was made with.
 */
public final class Projection {

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final double mWorldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mWorldSize = worldSize(camera.zoom, density);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - x(mCamera.target.longitude);
        // the nearer copy of the world, so points just across the 180th meridian stay close
        dx -= Math.floor(dx + 0.5);
        double dy = y(location.latitude) - y(mCamera.target.latitude);
        return new Point((int) Math.round(mWidth / 2d + dx * mWorldSize),
                (int) Math.round(mHeight / 2d + dy * mWorldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        double wx = x(mCamera.target.longitude) + (point.x - mWidth / 2d) / mWorldSize;
        double wy = y(mCamera.target.latitude) + (point.y - mHeight / 2d) / mWorldSize;
        return new LatLng(latitude(wy), longitude(wx));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreenLocation(new Point(0, 0));
        LatLng southEast = fromScreenLocation(new Point(mWidth, mHeight));
        double west = northWest.longitude;
        double east = southEast.longitude;
        if (mWidth >= mWorldSize) {
            west = -180d;
            east = 180d - 1e-9;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(southEast.latitude, west),
                new LatLng(northWest.latitude, east)));
    }

    /** Width of the world in pixels at the zoom. */
    static double worldSize(float zoom, float density) {
        return 256d * density * Math.pow(2d, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double x(double longitude) {
        return (longitude + 180d) / 360d;
    }

    /** Latitude as a Mercator fraction of the world's height, 0 at the top. */
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360d - 180d;
    }

    static double latitude(double y) {
        return 90d - Math.toDegrees(2 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)));
    }
}
