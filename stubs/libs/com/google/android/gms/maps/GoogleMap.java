// Stand-in for Google Maps' GoogleMap (Play services can't run here): keeps markers, the camera and
// the listeners in memory. Camera moves take effect at once and end with one camera-idle callback on
// the main thread; marker.showInfoWindow() renders the info window through the app's adapter (or,
// without one, shows the title; no window when there is nothing to show).
// Test hooks: getMarkers(), clickMarker(marker) (a tap on a marker), clickInfoWindow() (a tap on the
// open info window) and getInfoWindowView().
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final SupportMapFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int nextMarkerId;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean idlePending;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private Marker infoWindowMarker;
    private View infoWindowView;

    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public void onRemove(Marker marker) {
            markers.remove(marker);
        }

        @Override
        public boolean onShowInfoWindow(Marker marker) {
            if (infoWindowMarker != null && infoWindowMarker != marker) {
                infoWindowMarker.hideInfoWindow();
            }
            View view = renderInfoWindow(marker);
            if (view == null) {
                return false;
            }
            infoWindowMarker = marker;
            infoWindowView = view;
            return true;
        }

        @Override
        public void onHideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) {
                infoWindowMarker = null;
                infoWindowView = null;
            }
        }
    };

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markerOwner, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = resolve(update);
        postCameraIdle();
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps to the new position at once and then gives a single camera-idle callback, unlike
        // the real map, which animates the move over time.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public float getMaxZoomLevel() {
        // Always 21 here, while the real map's maximum zoom depends on the camera position and the
        // map type.
        return MAX_ZOOM;
    }

    public Projection getProjection() {
        double world = worldSize(cameraPosition.zoom);
        double halfWidth = viewWidth() / world / 2;
        double halfHeight = viewHeight() / world / 2;
        double x = mercatorX(cameraPosition.target.longitude);
        double y = mercatorY(cameraPosition.target.latitude);
        LatLng southwest = new LatLng(latitudeOf(Math.min(1, y + halfHeight)), longitudeOf(Math.max(0, x - halfWidth)));
        LatLng northeast = new LatLng(latitudeOf(Math.max(0, y - halfHeight)), longitudeOf(Math.min(1, x + halfWidth)));
        return new Projection(new LatLngBounds(southwest, northeast));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored: there is no location layer, and no SecurityException without location
        // permission as the real map throws.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    // ---- test hooks

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** A tap on the marker: the click listener runs; unless it consumes the tap, the camera centres on the marker and its info window opens. */
    public void clickMarker(Marker marker) {
        if (!markers.contains(marker)) {
            throw new IllegalArgumentException(marker + " is not on the map");
        }
        if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
    }

    /** A tap on the open info window, if any. */
    public void clickInfoWindow() {
        if (infoWindowMarker == null) {
            throw new IllegalStateException("no info window is open");
        }
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }

    /** The view the open info window shows, or null when none is open. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    // ---- internals

    private View renderInfoWindow(Marker marker) {
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                // The contents view is used bare as the whole window here, whereas the real map
                // places it inside the default info-window frame.
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        Context context = fragment.getContext();
        if (view == null && marker.getTitle() != null && context != null) {
            TextView title = new TextView(context);
            title.setText(marker.getTitle());
            view = title;
        }
        return view;
    }

    private void postCameraIdle() {
        if (idlePending) {
            return;
        }
        idlePending = true;
        mainHandler.post(() -> {
            idlePending = false;
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.bounds == null) {
            LatLng target = update.target != null ? update.target : cameraPosition.target;
            float zoom = update.zoom != null ? update.zoom : cameraPosition.zoom;
            return new CameraPosition(target, clampZoom(zoom));
        }
        LatLng southwest = update.bounds.southwest;
        LatLng northeast = update.bounds.northeast;
        // When the view is not laid out, the size falls back to the screen's, whereas the real map
        // throws IllegalStateException for newLatLngBounds with padding before layout.
        double width = Math.max(1, viewWidth() - 2 * update.padding);
        double height = Math.max(1, viewHeight() - 2 * update.padding);
        double spanX = mercatorX(northeast.longitude) - mercatorX(southwest.longitude);
        double spanY = mercatorY(southwest.latitude) - mercatorY(northeast.latitude);
        double zoom = MAX_ZOOM;
        double tile = 256 * density();
        if (spanX > 0) {
            zoom = Math.min(zoom, Math.log(width / (spanX * tile)) / Math.log(2));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, Math.log(height / (spanY * tile)) / Math.log(2));
        }
        double centerY = (mercatorY(southwest.latitude) + mercatorY(northeast.latitude)) / 2;
        LatLng center = new LatLng(latitudeOf(centerY), (southwest.longitude + northeast.longitude) / 2);
        return new CameraPosition(center, clampZoom((float) zoom));
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    // The world is a square of 256dp * 2^zoom; x and y below run from 0 to 1 across it.
    private double worldSize(float zoom) {
        return 256 * density() * Math.pow(2, zoom);
    }

    private static double mercatorX(double longitude) {
        return longitude / 360 + 0.5;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitudeOf(double x) {
        return (x - 0.5) * 360;
    }

    private static double latitudeOf(double y) {
        return 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
    }

    private DisplayMetrics metrics() {
        Context context = fragment.getContext();
        return context != null ? context.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    private float density() {
        return metrics().density;
    }

    private int viewWidth() {
        View view = fragment.getView();
        return view != null && view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
    }

    private int viewHeight() {
        View view = fragment.getView();
        return view != null && view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
    }
}
