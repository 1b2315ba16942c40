/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * map's built-in controls and gestures.
 */
package com.google.android.gms.maps;

/**
 * Which built-in controls and gestures are on. The stand-in's map draws none of these controls and
 * only handles taps, so the settings are kept and not acted on.
 */
public final class UiSettings {

    private boolean mMyLocationButtonEnabled = true;
    private boolean mCompassEnabled = true;
    private boolean mMapToolbarEnabled = true;
    private boolean mZoomControlsEnabled = false;
    private boolean mTiltGesturesEnabled = true;
    private boolean mRotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        mTiltGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
    }

    /**
     * Unlike the real UiSettings, this stub has no is...Enabled getters, so only toString reads
     * these values.
     */
    @Override
    public String toString() {
        return "UiSettings{myLocationButton=" + mMyLocationButtonEnabled + ", compass=" + mCompassEnabled
                + ", mapToolbar=" + mMapToolbarEnabled + ", zoomControls=" + mZoomControlsEnabled
                + ", tilt=" + mTiltGesturesEnabled + ", rotate=" + mRotateGesturesEnabled + "}";
    }
}
