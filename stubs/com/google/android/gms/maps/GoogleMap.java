/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * map of a MapView. It keeps what the app puts on it and draws that on a plain background.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the markers, circles and lines added to it and a camera (target and zoom) that camera
 * updates move; the listeners hear camera changes, marker taps and info window taps. A tapped
 * marker whose listener does not consume the tap gets the default behaviour: the camera centres on
 * it and its info window shows.
 */
public final class GoogleMap {

    private static final int BACKGROUND = 0xffe8e4da;

    private final MapView mView;
    private final float mDensity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();

    /**
     * Guarded by this so shapes can be added off the main thread; Play services allows map calls
     * on the main thread only.
     */
    private final Map<Marker, MarkerOptions> mMarkers = new LinkedHashMap<>();
    private final Map<Circle, CircleOptions> mCircles = new LinkedHashMap<>();
    private final Map<Polyline, PolylineOptions> mPolylines = new LinkedHashMap<>();
    private int mNextId;

    private volatile CameraPosition mCamera;

    private OnMarkerClickListener mMarkerClickListener;
    private OnCameraChangeListener mCameraChangeListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    private LocationSource mLocationSource;
    private boolean mMyLocationEnabled;
    private Location mMyLocation;

    private Marker mInfoWindowMarker;
    private Bitmap mInfoWindow;
    private final RectF mInfoWindowRect = new RectF();
    private Bitmap mDefaultIcon;

    private final Runnable mCameraChanged = new Runnable() {
        @Override
        public void run() {
            if (mCameraChangeListener != null) {
                mCameraChangeListener.onCameraChange(mCamera);
            }
        }
    };

    private final LocationSource.OnLocationChangedListener mMyLocationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            mMyLocation = location;
            onShapeChanged();
        }
    };

    GoogleMap(MapView view, CameraPosition camera) {
        mView = view;
        mDensity = view.getResources().getDisplayMetrics().density;
        mCamera = camera;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** The projection of the current camera onto the view at its current size. */
    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(), mDensity);
    }

    /**
     * Moves the camera; the camera-change listener hears the new position on the main thread.
     */
    public void animateCamera(CameraUpdate update) {
        // Jumps at once; Play services animates the move and reports the camera change when it
        // ends.
        mCamera = update.apply(mDensity);
        mView.postInvalidate();
        mHandler.removeCallbacks(mCameraChanged);
        mHandler.post(mCameraChanged);
    }

    public Marker addMarker(MarkerOptions options) {
        // Only position, title, snippet, anchors and icon carry over; Play services options such
        // as visibility and alpha are dropped.
        MarkerOptions state = new MarkerOptions().position(options.getPosition()).title(options.getTitle())
                .snippet(options.getSnippet()).anchor(options.getAnchorU(), options.getAnchorV())
                .icon(options.getIcon());
        Marker marker;
        synchronized (this) {
            marker = new Marker(this, "m" + mNextId++, state);
            mMarkers.put(marker, state);
        }
        mView.postInvalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        CircleOptions state = new CircleOptions().center(options.getCenter()).radius(options.getRadius())
                .strokeWidth(options.getStrokeWidth());
        Circle circle = new Circle(this, state);
        synchronized (this) {
            mCircles.put(circle, state);
        }
        mView.postInvalidate();
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        // Only width, colour, z-index and points carry over; Play services options such as
        // visibility and geodesic are dropped.
        PolylineOptions state = new PolylineOptions().width(options.getWidth()).color(options.getColor())
                .zIndex(options.getZIndex());
        state.getPoints().addAll(options.getPoints());
        Polyline polyline;
        synchronized (this) {
            polyline = new Polyline("pl" + mNextId++);
            mPolylines.put(polyline, state);
        }
        mView.postInvalidate();
        return polyline;
    }

    /** Removes every marker, circle and line. */
    public void clear() {
        synchronized (this) {
            mMarkers.clear();
            mCircles.clear();
            mPolylines.clear();
        }
        hideInfoWindow();
        mView.postInvalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /**
     * The source of the my-location layer's fixes; it is active while the layer is on.
     */
    public void setLocationSource(LocationSource source) {
        if (mMyLocationEnabled && mLocationSource != null) {
            mLocationSource.deactivate();
        }
        mLocationSource = source;
        if (mMyLocationEnabled && mLocationSource != null) {
            mLocationSource.activate(mMyLocationListener);
        }
    }

    /**
     * Turns the my-location layer (a blue dot at the source's latest fix) on or off.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == mMyLocationEnabled) {
            return;
        }
        mMyLocationEnabled = enabled;
        // With no source set, no fix arrives and no dot shows; Play services falls back to its own
        // location provider.
        if (mLocationSource != null) {
            if (enabled) {
                mLocationSource.activate(mMyLocationListener);
            } else {
                mLocationSource.deactivate();
            }
        }
        mView.postInvalidate();
    }

    /** Redraws after a marker or circle of this map changed. */
    public void onShapeChanged() {
        mView.postInvalidate();
    }

    /** Takes a marker off this map. */
    public void removeShape(Marker marker) {
        synchronized (this) {
            mMarkers.remove(marker);
        }
        if (marker == mInfoWindowMarker) {
            hideInfoWindow();
        }
        mView.postInvalidate();
    }

    /**
     * Shows the info window of a marker of this map, hiding any other: the adapter's window, or
     * its contents in the default frame, or else the marker's title and snippet. Nothing shows
     * when there is none of these.
     */
    public void showInfoWindow(Marker marker) {
        MarkerOptions state;
        synchronized (this) {
            state = mMarkers.get(marker);
        }
        if (state == null) {
            return;
        }
        View window = null;
        View contents = null;
        if (mInfoWindowAdapter != null) {
            window = mInfoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                contents = mInfoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null && contents == null && state.getTitle() != null) {
            contents = defaultContents(state);
        }
        if (window == null && contents == null) {
            hideInfoWindow();
            return;
        }
        mInfoWindowMarker = marker;
        mInfoWindow = window != null ? render(window, 0, 0) : render(contents, (int) (12 * mDensity), (int) (10 * mDensity));
        mView.postInvalidate();
    }

    private void hideInfoWindow() {
        mInfoWindowMarker = null;
        mInfoWindow = null;
    }

    private View defaultContents(MarkerOptions state) {
        LinearLayout layout = new LinearLayout(mView.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(mView.getContext());
        title.setTextColor(Color.BLACK);
        title.setTypeface(null, Typeface.BOLD);
        title.setText(state.getTitle());
        layout.addView(title);
        if (state.getSnippet() != null) {
            TextView snippet = new TextView(mView.getContext());
            snippet.setTextColor(Color.DKGRAY);
            snippet.setText(state.getSnippet());
            layout.addView(snippet);
        }
        return layout;
    }

    /**
     * Draws the view into a bitmap, inside a white frame with a pointer below when framePadding is
     * above 0.
     */
    private Bitmap render(View view, int framePadding, int pointer) {
        int maxWidth = Math.max(1, (mView.getWidth() > 0 ? mView.getWidth() : (int) (320 * mDensity)) - 2 * framePadding);
        view.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        int width = Math.max(1, view.getMeasuredWidth() + 2 * framePadding);
        int height = Math.max(1, view.getMeasuredHeight() + 2 * framePadding + pointer);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (framePadding > 0) {
            Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
            frame.setColor(Color.WHITE);
            float bottom = height - pointer;
            canvas.drawRoundRect(new RectF(0, 0, width, bottom), 4 * mDensity, 4 * mDensity, frame);
            Path tip = new Path();
            tip.moveTo(width / 2f - pointer, bottom);
            tip.lineTo(width / 2f + pointer, bottom);
            tip.lineTo(width / 2f, height);
            tip.close();
            canvas.drawPath(tip, frame);
            canvas.translate(framePadding, framePadding);
        }
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Draws the map: background, circles, lines (by z-index), the my-location dot, the markers at
     * their anchors and the info window above its marker.
     */
    void draw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        Projection projection = getProjection();
        List<CircleOptions> circles;
        List<PolylineOptions> polylines;
        List<Map.Entry<Marker, MarkerOptions>> markers;
        synchronized (this) {
            circles = new ArrayList<>(mCircles.values());
            polylines = new ArrayList<>(mPolylines.values());
            markers = new ArrayList<>(mMarkers.entrySet());
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        for (CircleOptions circle : circles) {
            if (circle.getCenter() == null) {
                continue;
            }
            Point center = projection.toScreenLocation(circle.getCenter());
            paint.setStrokeWidth(circle.getStrokeWidth());
            canvas.drawCircle(center.x, center.y, (float) (circle.getRadius() / metersPerPixel(circle.getCenter())), paint);
        }

        // Only lines are sorted by z-index, all above circles; Play services orders circles and
        // lines by z-index together.
        Collections.sort(polylines, new Comparator<PolylineOptions>() {
            @Override
            public int compare(PolylineOptions a, PolylineOptions b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (PolylineOptions polyline : polylines) {
            Path path = new Path();
            for (int i = 0; i < polyline.getPoints().size(); i++) {
                Point point = projection.toScreenLocation(polyline.getPoints().get(i));
                if (i == 0) {
                    path.moveTo(point.x, point.y);
                } else {
                    path.lineTo(point.x, point.y);
                }
            }
            paint.setStrokeWidth(polyline.getWidth());
            paint.setColor(polyline.getColor());
            canvas.drawPath(path, paint);
        }

        if (mMyLocationEnabled && mMyLocation != null) {
            Point point = projection.toScreenLocation(new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(point.x, point.y, 9 * mDensity, paint);
            paint.setColor(0xff4285f4);
            canvas.drawCircle(point.x, point.y, 7 * mDensity, paint);
        }

        for (Map.Entry<Marker, MarkerOptions> marker : markers) {
            RectF bounds = iconBounds(projection, marker.getValue());
            if (bounds != null) {
                canvas.drawBitmap(icon(marker.getValue()), null, bounds, null);
            }
        }

        Marker infoWindowMarker = mInfoWindowMarker;
        Bitmap infoWindow = mInfoWindow;
        MarkerOptions state;
        synchronized (this) {
            state = infoWindowMarker != null ? mMarkers.get(infoWindowMarker) : null;
        }
        if (state != null && infoWindow != null) {
            RectF icon = iconBounds(projection, state);
            if (icon != null) {
                mInfoWindowRect.set(icon.centerX() - infoWindow.getWidth() / 2f, icon.top - infoWindow.getHeight(),
                        icon.centerX() + infoWindow.getWidth() / 2f, icon.top);
                canvas.drawBitmap(infoWindow, mInfoWindowRect.left, mInfoWindowRect.top, null);
            }
        }
    }

    /** Ground metres one pixel covers at the point at the current zoom. */
    private double metersPerPixel(LatLng point) {
        return Math.cos(Math.toRadians(point.latitude)) * 2 * Math.PI * 6378137d
                / Projection.worldSize(mCamera.zoom, mDensity);
    }

    private Bitmap icon(MarkerOptions state) {
        BitmapDescriptor icon = state.getIcon();
        if (icon != null && icon.getBitmap() != null) {
            return icon.getBitmap();
        }
        if (mDefaultIcon == null) {
            mDefaultIcon = defaultIcon();
        }
        return mDefaultIcon;
    }

    /** The default marker: a red pin with a dark dot. */
    private Bitmap defaultIcon() {
        float radius = 11 * mDensity;
        int width = (int) (2 * radius + 2);
        int height = (int) (3.4f * radius);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path pin = new Path();
        pin.addCircle(width / 2f, radius + 1, radius, Path.Direction.CW);
        pin.moveTo(width / 2f - radius * 0.75f, radius * 1.7f);
        pin.lineTo(width / 2f + radius * 0.75f, radius * 1.7f);
        pin.lineTo(width / 2f, height);
        pin.close();
        paint.setColor(0xffea4335);
        canvas.drawPath(pin, paint);
        paint.setColor(0xff7a1a0e);
        canvas.drawCircle(width / 2f, radius + 1, radius * 0.35f, paint);
        return bitmap;
    }

    /** Where the marker's icon lies on the view, anchor at its position; null without one. */
    private RectF iconBounds(Projection projection, MarkerOptions state) {
        if (state.getPosition() == null) {
            return null;
        }
        Bitmap icon = icon(state);
        Point point = projection.toScreenLocation(state.getPosition());
        float left = point.x - state.getAnchorU() * icon.getWidth();
        float top = point.y - state.getAnchorV() * icon.getHeight();
        return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
    }

    /**
     * A tap at a view point: on the info window it reaches the info window listener; on a marker
     * (the top one) the marker-click listener, with the default behaviour unless that consumes it;
     * elsewhere it hides the info window.
     */
    void onTap(float x, float y) {
        if (mInfoWindowMarker != null && mInfoWindow != null && mInfoWindowRect.contains(x, y)) {
            if (mInfoWindowClickListener != null) {
                mInfoWindowClickListener.onInfoWindowClick(mInfoWindowMarker);
            }
            return;
        }
        Projection projection = getProjection();
        List<Map.Entry<Marker, MarkerOptions>> markers;
        synchronized (this) {
            markers = new ArrayList<>(mMarkers.entrySet());
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            RectF bounds = iconBounds(projection, markers.get(i).getValue());
            if (bounds != null && bounds.contains(x, y)) {
                Marker marker = markers.get(i).getKey();
                if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mCamera.zoom));
                    showInfoWindow(marker);
                }
                return;
            }
        }
        if (mInfoWindowMarker != null) {
            hideInfoWindow();
            mView.postInvalidate();
        }
    }

    /** The map's view is gone: the my-location source stops. */
    void onDestroy() {
        setMyLocationEnabled(false);
        mHandler.removeCallbacks(mCameraChanged);
    }

    /**
     * Hears marker taps; returning true consumes the tap, false lets the default behaviour follow.
     */
    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    /**
     * Hears each camera change, with the new position.
     */
    public interface OnCameraChangeListener {

        void onCameraChange(CameraPosition position);
    }

    /**
     * Hears taps on a marker's info window.
     */
    public interface OnInfoWindowClickListener {

        void onInfoWindowClick(Marker marker);
    }

    /**
     * Hears marker drags. No marker of the stand-in's map can be dragged, so none is reported.
     */
    public interface OnMarkerDragListener {

        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    /**
     * Makes the info window of a marker: the whole window, or null for the contents in the default
     * frame, or null for both to use the title and snippet.
     */
    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
