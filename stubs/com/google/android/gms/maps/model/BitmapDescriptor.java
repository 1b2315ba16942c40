/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: an
 * image for a marker.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image.
 */
public final class BitmapDescriptor {

    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /** The image, as the map view draws it. */
    public Bitmap getBitmap() {
        // The real BitmapDescriptor does not expose its bitmap.
        return mBitmap;
    }
}
