/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: a
 * move of the map camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move: to a point and zoom, or to the centre of bounds at the largest zoom that fits
 * them in an area of the given size less the padding. Made by CameraUpdateFactory.
 */
public final class CameraUpdate {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mWidth;
    private final int mHeight;
    private final int mPadding;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
        mBounds = null;
        mWidth = 0;
        mHeight = 0;
        mPadding = 0;
    }

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        mTarget = null;
        mZoom = 0f;
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }

    /** The camera after this move, for a screen of the given density. */
    CameraPosition apply(float density) {
        if (mBounds == null) {
            return new CameraPosition(mTarget, clamp(mZoom));
        }
        double west = Projection.x(mBounds.southwest.longitude);
        double span = Projection.x(mBounds.northeast.longitude) - west;
        if (span < 0) {
            span += 1d;
        }
        double north = Projection.y(mBounds.northeast.latitude);
        double south = Projection.y(mBounds.southwest.latitude);
        LatLng center = new LatLng(Projection.latitude((north + south) / 2d),
                Projection.longitude(west + span / 2d));

        double base = Projection.worldSize(0f, density);
        double zoomX = Math.log((mWidth - 2d * mPadding) / (base * span)) / Math.log(2d);
        double zoomY = Math.log((mHeight - 2d * mPadding) / (base * (south - north))) / Math.log(2d);
        double zoom = Math.min(zoomX, zoomY);
        return new CameraPosition(center, clamp(Double.isNaN(zoom) ? MIN_ZOOM : (float) zoom));
    }

    private static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
