/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: how
 * often and how precisely the app wants location fixes.
 */
package com.google.android.gms.location;

/**
 * Interval, fastest interval, priority and smallest displacement of a location request.
 */
public final class LocationRequest {

    /** Most precise fixes: satellite and network providers. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** Block-level fixes: the network provider. */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long mInterval = 3600000L;
    private long mFastestInterval = 600000L;
    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private float mSmallestDisplacement = 0f;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        // Negatives pass and the fastest interval stays; Play services throws, and derives fastest
        // as interval/6 unless set.
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    public long getFastestInterval() {
        return mFastestInterval;
    }

    public int getPriority() {
        return mPriority;
    }

    public float getSmallestDisplacement() {
        return mSmallestDisplacement;
    }

    @Override
    public String toString() {
        return "LocationRequest{priority=" + mPriority + ", interval=" + mInterval + "ms, fastest="
                + mFastestInterval + "ms, smallestDisplacement=" + mSmallestDisplacement + "m}";
    }
}
