/*
 * Timing, accuracy and distance settings for the location tracking modes: fused request intervals
 * in milliseconds, send intervals for the repeating alarm in milliseconds, and minimum
 * displacement in meters.
 */
package com.taldavia.shield.client.locations;

import com.google.android.gms.location.LocationRequest;

public class LocationConstants {

    /**
     ********************** Location Interval and Accuracy *************************************
     */

    public static final long INTERVAL_DURING_NO_ALARM = 600000L;

    /**
     * 300000 ms, five minutes: the fastest update rate accepted in the background no-alarm
     * request, against a normal interval of ten minutes.
     */
    public static final long FASTEST_INTERVAL_DURING_NO_ALARM = 300000L;

    public static final int LOC_ACCURACY_DURING_NO_ALARM = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

    public static final int LOC_ACCURACY_DURING_FG_NO_ALARM = LocationRequest.PRIORITY_HIGH_ACCURACY;

    public static final int LOC_ACCURACY_DURING_ACTIVE_ALARM = LocationRequest.PRIORITY_HIGH_ACCURACY;

    /**
     * 15000 ms, an int that is widened to long when passed as a request interval.
     */
    public static final int INTERVAL_DURING_ACTIVE_ALARM = 15000;

    public static final long FASTEST_INTERVAL_DURING_ACTIVE_ALARM = 15000L;

    /**
     * Send intervals for the repeating PFOService alarm, e.g. 5 * 60 * 1000 = 300000 ms, five
     * minutes, while hidden without an alarm.
     */
    public static final int INTERVAL_SEND_LOCATION_DATA_BG_NO_ALARM = ( 5 * 60 * 1000);

    public static final int INTERVAL_SEND_LOCATION_DATA_FG_NO_ALARM = ( 60 * 1000);

    public static final int INTERVAL_SEND_LOCATION_DATA_BG_ALARM = ( 15 * 1000);

    public static final int INTERVAL_SEND_LOCATION_DATA_FG_ALARM = ( 15 * 1000);

    /**
     * Delay in ms between setting up a mode and the first alarm firing.
     */
    public static final int WAIT_TIME_BEFORE_SEND_FIRST_LOCATION  = 2000;

    /**
     * Meters a device must move before a new fix is delivered; debug mode can replace these with
     * stored values.
     */
    public static final float SMALLEST_DISPLACEMENT_METERS_BG_NO_ALARM = 100;

    public static final float SMALLEST_DISPLACEMENT_METERS_FG_NO_ALARM = 100;

    public static final float SMALLEST_DISPLACEMENT_METERS_NO_ALARM = 10;

    public static final float SMALLEST_DISPLACEMENT_METERS_ACTIVE_ALARM = 1;

    public static final float SMALLEST_DISPLACEMENT_METERS_BG_ALARM = 10;

    public static final float SMALLEST_DISPLACEMENT_METERS_FG_ALARM = 10;
}
