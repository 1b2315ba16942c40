/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * map view. It draws what the app put on its map on a plain background, without map tiles.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A view holding one GoogleMap, made in onCreate and handed to getMapAsync callbacks on the main
 * thread. It draws the map's circles, lines and markers at their projected places, and a tap on a
 * marker reaches the map's marker-click listener. The camera is kept across onSaveInstanceState
 * and onCreate.
 */
public class MapView extends FrameLayout {

    private static final String STATE_LATITUDE = "com.google.android.gms.maps.latitude";
    private static final String STATE_LONGITUDE = "com.google.android.gms.maps.longitude";
    private static final String STATE_ZOOM = "com.google.android.gms.maps.zoom";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private GoogleMap mMap;

    private float mDownX;
    private float mDownY;
    private boolean mTap;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    /**
     * Makes the map, with the camera saved in the state if there is one, and answers the waiting
     * getMapAsync callbacks.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (mMap != null) {
            return;
        }
        CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ZOOM)) {
            camera = new CameraPosition(new LatLng(savedInstanceState.getDouble(STATE_LATITUDE),
                    savedInstanceState.getDouble(STATE_LONGITUDE)), savedInstanceState.getFloat(STATE_ZOOM));
        }
        mMap = new GoogleMap(this, camera);
        for (OnMapReadyCallback callback : mPendingCallbacks) {
            getMapAsync(callback);
        }
        mPendingCallbacks.clear();
        invalidate();
    }

    /**
     * Hands the map to the callback on the main thread, once onCreate has made it.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (mMap == null) {
            mPendingCallbacks.add(callback);
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMap != null) {
                    callback.onMapReady(mMap);
                }
            }
        });
    }

    /** Redraws the map, which may have changed while the view was paused. */
    public void onResume() {
        invalidate();
    }

    /** Nothing of the map runs in the background, so there is nothing to pause. */
    public void onPause() {
    }

    /** Ends the map: its my-location source stops and waiting callbacks are dropped. */
    public void onDestroy() {
        if (mMap != null) {
            mMap.onDestroy();
        }
        mMap = null;
        mPendingCallbacks.clear();
        mHandler.removeCallbacksAndMessages(null);
    }

    /** The map holds no caches beyond what it shows, so there is nothing to free. */
    public void onLowMemory() {
    }

    /** Saves the camera, which onCreate restores. */
    public void onSaveInstanceState(Bundle outState) {
        if (mMap != null) {
            CameraPosition camera = mMap.getCameraPosition();
            outState.putDouble(STATE_LATITUDE, camera.target.latitude);
            outState.putDouble(STATE_LONGITUDE, camera.target.longitude);
            outState.putFloat(STATE_ZOOM, camera.zoom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMap != null) {
            mMap.draw(canvas);
        }
    }

    /**
     * A press and release without moving past the touch slop is a tap, handed to the map.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMap == null) {
            return super.onTouchEvent(event);
        }
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Only taps are handled here, while the real MapView also pans and zooms the camera on
        // drags and pinches.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mTap = true;
                break;
            case MotionEvent.ACTION_MOVE:
                mTap &= Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop;
                break;
            case MotionEvent.ACTION_UP:
                if (mTap) {
                    mMap.onTap(event.getX(), event.getY());
                }
                mTap = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTap = false;
                break;
            default:
                break;
        }
        return true;
    }
}
